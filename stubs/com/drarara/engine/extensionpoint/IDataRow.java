package com.drarara.engine.extensionpoint;

/**
 * Stand-in for the data engine's row: values by field name.
 */
public interface IDataRow {

  String getValueAsString(String field);
}
