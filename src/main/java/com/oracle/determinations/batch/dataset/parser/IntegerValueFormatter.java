/*
 * Converts integer column values between database, text and engine forms. Input becomes a Long or
 * the Uncertain marker, and output turns a Long back into a database value or a string, mapping
 * Uncertain and null to null or the empty string. Database input that is not a Number goes through
 * the text parser, so both input paths share the same blank and "uncertain" rules.
 */
package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.StringUtil;

public class IntegerValueFormatter implements ValueFormatter {

    @Override
    public Object parseDatabaseValue(
            Object value, String tableName, String columnName, AttributeEnumeration enumeration)
            throws ValueParserException {
        if (value == null) {
            return Uncertain.INSTANCE;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            // longValue truncates any fraction, so a stored 3.9 becomes 3 and -3.9 becomes -3.
            return new Long(n.longValue());
        }
        return parseStringValue(value.toString(), tableName, columnName);
    }

    @Override
    public Object parseStringValue(String value, String tableName, String columnName)
            throws ValueParserException {
        try {
            // Blank text and "uncertain" in any letter case mean no known value, and this check
            // runs on the untrimmed text.
            if (StringUtil.isBlank(value) || "uncertain".equalsIgnoreCase(value)) {
                return Uncertain.INSTANCE;
            }
            // Surrounding spaces are trimmed, so " 42 " gives 42. Text such as "4.2", or a value
            // beyond the long range, raises NumberFormatException, which is rewrapped below with
            // the table and column names.
            return new Long(Long.parseLong(value.trim()));
        } catch (NumberFormatException nfe) {
            throw new ValueParserException(
                    "Error parsing value in column '"
                            + columnName
                            + "' in table '"
                            + tableName
                            + "'. Value '"
                            + value
                            + "' is not a number",
                    nfe);
        }
    }

    @Override
    public String formatAsString(Object value, String tableName, String columnName) {
        if (value instanceof TemporalValue) {
            throw new ValueParserException("TemporalValue output is not supported");
        }
        if (value == null) {
            return "";
        }
        if (value == Uncertain.INSTANCE) {
            return "";
        }
        return value.toString();
    }

    @Override
    public Object formatForDatabase(Object value, String tableName, String columnName) {
        if (value instanceof TemporalValue) {
            throw new ValueParserException("TemporalValue output is not supported");
        }
        if (value == null) {
            return null;
        }
        if (value == Uncertain.INSTANCE) {
            return null;
        }
        // Only Long passes through, so an Integer or Double falls to the exception below.
        if (value instanceof Long) {
            return value;
        }

        throw new ValueParserException("Unexpected type for Integer format " + value);
    }
}
