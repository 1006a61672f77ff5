/*
 * Converts decimal column values between database, text and engine forms. Text is checked against
 * a regular expression and then parsed into a Double with a DecimalFormat built from shared
 * symbols. Output uses the same format, so results carry no trailing zeros. Null and Uncertain map
 * to Uncertain on input and to null or the empty string on output.
 */
package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.StringUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.regex.Pattern;

public class NumberValueFormatter implements ValueFormatter {

    /**
     * One mandatory integer digit and up to sixteen optional fraction digits, so 2.50 prints as
     * "2.5" and 3.0 prints as "3".
     */
    private static final String DEFAULT_NUMBER_FORMAT = "0.################";
    private static final char DECIMAL_SEPARATOR = '.';
    private static final char NULL_CHARACTER = (char) 10;
    private static final String EMPTY_STRING = "";
    /**
     * Requires at least one digit after an optional point and accepts only a minus sign in the
     * exponent, so "1." and "1e+5" are rejected before DecimalFormat is used.
     */
    private static final String DEFAULT_NUMBER_PATTERN =
            "^[-+]?\\d*\\.?\\d+([eE][-]?\\d+)?$"; // Covers signs, decimals, 0s and scientific notation

    private DecimalFormatSymbols symbols;
    private Pattern decimalPattern;

    /**
     * Fixes the decimal separator to a point whatever the default locale and blanks the currency
     * symbol. The symbols are built once and reused by every DecimalFormat this instance creates.
     */
    public NumberValueFormatter() {
        symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(DECIMAL_SEPARATOR);
        symbols.setCurrencySymbol(EMPTY_STRING);
        symbols.setGroupingSeparator(NULL_CHARACTER);
        decimalPattern = Pattern.compile(DEFAULT_NUMBER_PATTERN);
    }

    @Override
    public Object parseDatabaseValue(
            Object value, String tableName, String columnName, AttributeEnumeration enumeration)
            throws ValueParserException {
        if (value == null) {
            return Uncertain.INSTANCE;
        }
        // Any Number subtype is returned as it is, not converted to Double.
        if (value instanceof Number) {
            return value;
        }
        return parseStringValue(value.toString(), tableName, columnName);
    }

    @Override
    public Object parseStringValue(String value, String tableName, String columnName)
            throws ValueParserException {
        // todo: NaN, Infinity
        if (StringUtil.isBlank(value) || "uncertain".equalsIgnoreCase(value)) {
            return Uncertain.INSTANCE;
        }
        try {
            // The trimmed text must match the expression in full: "-0.5" and "1.2E3" pass, while
            // "1,000" fails.
            if (!decimalPattern.matcher(value.trim()).matches()) {
                throw new ValueParserException(
                        "Error parsing number value in column '"
                                + columnName
                                + "' in table '"
                                + tableName
                                + "'. Value '"
                                + value
                                + "' is not a number");
            }
            DecimalFormat decimalFormat = new DecimalFormat(DEFAULT_NUMBER_FORMAT, symbols);
            // DecimalFormat recognises only the upper-case exponent symbol by default, so a
            // lower-case e is replaced first, and "1.2e3" parses to 1200.0.
            return new Double(decimalFormat.parse(value.trim().replace('e', 'E')).doubleValue());
        } catch (ParseException e) {
            throw new ValueParserException(
                    "Error parsing number value in column '"
                            + columnName
                            + "' in table '"
                            + tableName
                            + "'. Value '"
                            + value
                            + "' is not a number",
                    e);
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
        // A new DecimalFormat is created on each call, and the instance keeps only the symbols and
        // the compiled pattern.
        DecimalFormat decimalFormat = new DecimalFormat(DEFAULT_NUMBER_FORMAT, symbols);
        return decimalFormat.format(value);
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
        // Only Double passes through, so a non-Double Number kept by parseDatabaseValue is
        // rejected here.
        if (value instanceof Double) {
            return value;
        }

        throw new ValueParserException("Unexpected type for Number format " + value);
    }
}
