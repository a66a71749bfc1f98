package com.drarara.engine;

import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the data engine's setup info, backed by a map of parameter values given as text.
 */
public class MapSetupInfo implements IRowTransformerSetupInfo {
  private final Map<String, String> parameters;
  private final Set<String> inputs;
  private final Set<String> outputs;

  public MapSetupInfo(Map<String, String> parameters, Set<String> inputs, Set<String> outputs) {
    this.parameters = parameters;
    this.inputs = inputs;
    this.outputs = outputs;
  }

  @Override
  public Set<String> getMappedInputFields() {
    return inputs;
  }

  @Override
  public Set<String> getMappedOutputFields() {
    return outputs;
  }

  @Override
  public boolean containsParameter(String name) {
    return parameters.containsKey(name);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String name) {
    return (T) parameters.get(name);
  }

  @Override
  public String getParameterAsString(String name) {
    return parameters.get(name);
  }

  @Override
  public Boolean getParameterAsBoolean(String name) {
    String value = parameters.get(name);
    return value == null ? null : Boolean.valueOf(value.trim());
  }

  @Override
  public Integer getParameterAsInteger(String name) {
    String value = parameters.get(name);
    return value == null ? null : Integer.valueOf(value.trim());
  }
}
