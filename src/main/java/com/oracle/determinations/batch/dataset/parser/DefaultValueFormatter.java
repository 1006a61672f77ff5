/*
 * Passes values through unchanged via its two single-argument methods, while every
 * table-and-column method of the formatter contract throws ValueParserException, so it cannot
 * serve as a column formatter.
 */
package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;

public class DefaultValueFormatter implements ValueFormatter {

  /**
   * Returns the argument itself, including null, with no conversion or validation.
   */
  public Object parseValue(Object value) throws ValueParserException {
    return value;
  }

  public Object parseStringValue(String value) throws ValueParserException {
    return value;
  }

  @Override
  public String formatAsString(Object value, String tableName, String columnName) {
    // Throwing here without a throws clause compiles only because ValueParserException is
    // unchecked, so callers get a runtime failure for any input.
    throw new ValueParserException("DefaultValueFormatter cannot be used for formatting");
  }

  @Override
  public Object formatForDatabase(Object value, String tableName, String columnName) {
    throw new ValueParserException("DefaultValueFormatter cannot be used for formatting");
  }

  @Override
  public Object parseStringValue(String value, String tableName, String columnName) {
    throw new ValueParserException("DefaultValueFormatter cannot be used for formatting");
  }

  @Override
  public Object parseDatabaseValue(
      Object value, String tableName, String columnName, AttributeEnumeration enumeration) {
    throw new ValueParserException("DefaultValueFormatter cannot be used for formatting");
  }
}
