/*
 * Boolean formatter for CSV text and database values, with the two texts fixed at construction;
 * DefaultDataSourceFormatter's BooleanValueFormatter extends it with the texts true and false.
 */
package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.Uncertain;

/**
 * Reads and writes booleans as the given true and false texts (compared ignoring case). Blank text
 * and "uncertain" read as uncertain; any other text is an error.
 */
public class ConfigurableBooleanValueFormatter implements ValueFormatter {

    private final String trueValue;
    private final String falseValue;

    public ConfigurableBooleanValueFormatter(String trueValue, String falseValue) {
        this.trueValue = trueValue;
        this.falseValue = falseValue;
    }

    @Override
    public Object parseStringValue(String value, String tableName, String columnName) throws ValueParserException {
        // The uncertain check comes before trim, so blank input never reaches the comparisons
        // below.
        if (DefaultDataSourceFormatter.isUncertainText(value)) {
            return Uncertain.INSTANCE;
        }
        String text = value.trim();
        // With true text Y and false text N, " y " trims to y and reads as TRUE, while "yes"
        // matches neither and throws. True is tested first, so it wins when the two texts are the
        // same.
        if (text.equalsIgnoreCase(trueValue)) {
            return Boolean.TRUE;
        }
        if (text.equalsIgnoreCase(falseValue)) {
            return Boolean.FALSE;
        }
        throw new ValueParserException("Error parsing boolean for column '" + columnName + "' in table '"
                + tableName + "'. Value '" + value + "' is neither '" + trueValue + "' nor '" + falseValue + "'");
    }

    @Override
    public Object parseDatabaseValue(Object value, String tableName, String columnName,
            AttributeEnumeration enumeration) throws ValueParserException {
        if (value == null) {
            return Uncertain.INSTANCE;
        }
        // A Boolean passes through unchanged; other objects, such as text stored in a character
        // column, are matched by their toString against the configured texts.
        if (value instanceof Boolean) {
            return value;
        }
        return parseStringValue(value.toString(), tableName, columnName);
    }

    @Override
    public String formatAsString(Object value, String tableName, String columnName) {
        DefaultDataSourceFormatter.checkNotTemporal(value);
        // Any value that is not a Boolean, including uncertain or null, gives empty text here and
        // null in formatForDatabase.
        if (value instanceof Boolean) {
            return ((Boolean) value) ? trueValue : falseValue;
        }
        return "";
    }

    @Override
    public Object formatForDatabase(Object value, String tableName, String columnName) {
        DefaultDataSourceFormatter.checkNotTemporal(value);
        if (value instanceof Boolean) {
            return ((Boolean) value) ? trueValue : falseValue;
        }
        return null;
    }
}
