package com.drarara.engine.extensionpoint;

import java.util.Set;

/**
 * Stand-in for the data engine's setup info: the transformer's parameters and its mapped input and
 * output fields.
 */
public interface IRowTransformerSetupInfo {

  Set<String> getMappedInputFields();

  Set<String> getMappedOutputFields();

  boolean containsParameter(String name);

  <T> T getParameter(String name);

  String getParameterAsString(String name);

  /**
   * Null when the parameter is absent.
   */
  Boolean getParameterAsBoolean(String name);

  Integer getParameterAsInteger(String name);
}
