package com.drarara.engine.extensionpoint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the data engine's row implementation, keeping its values by field name.
 */
public class DataRow implements IDataRow {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void setValue(String field, Object value) {
    values.put(field, value);
  }

  @Override
  public String getValueAsString(String field) {
    Object value = values.get(field);
    return value == null ? null : value.toString();
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
