/*
 * Contract for per-type column formatters: two parse methods turn text or database values into
 * engine values, and two format methods turn engine values back into text or database values.
 */
package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;

public interface ValueFormatter {
    public Object parseStringValue(String value, String tableName, String columnName)
            throws ValueParserException;

    public Object parseDatabaseValue(
            Object value, String tableName, String columnName, AttributeEnumeration enumeration)
            throws ValueParserException;

    public String formatAsString(Object value, String tableName, String columnName);

    public Object formatForDatabase(Object value, String tableName, String columnName);
}
