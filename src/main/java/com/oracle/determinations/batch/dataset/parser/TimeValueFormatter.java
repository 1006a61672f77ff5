/*
 * Converts time-of-day columns between database, text and engine forms. Text must be hh:mm:ss on a
 * 24-hour clock with an optional fraction, and it becomes a TimeOfDay with the fraction dropped.
 * Database values are first scanned for an embedded time, so longer timestamp-like strings also
 * parse. Null, blank and "uncertain" give Uncertain, which output maps to null or the empty
 * string.
 */
package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.StringUtil;
import com.oracle.determinations.util.datetime.TimeOfDay;

import java.sql.Time;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeValueFormatter implements ValueFormatter {

    /**
     * Unanchored form used to find a time inside a longer string: hours run from 00 to 23, minutes
     * and seconds from 00 to 59, with up to nine fraction digits.
     */
    private static final String TIME_PATTERN = "(20|21|22|23|[01]\\d)(:[0-5]\\d){2}(\\.[0-9]\\d{0,8})?";
    /**
     * The same expression anchored at both ends, so parseStringValue accepts only a whole-string
     * match.
     */
    private static final String SUPPORTED_TIME_PATTERN = "^(20|21|22|23|[01]\\d)(:[0-5]\\d){2}(\\.[0-9]\\d{0,8})?$";
    private Pattern timePattern;

    public TimeValueFormatter() {
        timePattern = Pattern.compile(SUPPORTED_TIME_PATTERN);
    }

    @Override
    public Object parseStringValue(final String value, final String tableName, final String columnName)
            throws ValueParserException {
        if (!StringUtil.isBlank(value) && !"uncertain".equalsIgnoreCase(value)) {
            try {
                String tValue = value.trim();
                Matcher matcher = timePattern.matcher(tValue);
                if (matcher.matches()) {
                    // After a match, splitting on colons gives exactly three parts. For example,
                    // "07:05:09.25" yields "07", "05" and "09.25", and the seconds part is cut at
                    // the point to give 9.
                    String[] bits = tValue.split(":");
                    int h = Integer.parseInt(bits[0]);
                    int m = Integer.parseInt(bits[1]);
                    String seconds = bits[2];
                    String[] secondParts = seconds.split("\\.");
                    int s = Integer.parseInt(secondParts[0]);
                    // Ignoring milliseconds
                    return new TimeOfDay(h, m, s);
                }
                else {
                    throw new ValueParserException("Error parsing time for column '" + columnName
                            + "' in table '" + tableName + "'. Value '" + value
                            + "' does not match format hh:mm:ss");
                }
            } catch (Exception e) {
                throw new ValueParserException("Error parsing time for column '" + columnName
                        + "' in table '" + tableName + "'. Value " + value, e);
            }
        }
        else {
            return Uncertain.INSTANCE;
        }
    }

    @Override
    public Object parseDatabaseValue( Object value, final String tableName, final String columnName, final AttributeEnumeration enumeration)
            throws ValueParserException {
        if (value == null) {
            return Uncertain.INSTANCE;
        }
        if (value instanceof TimeOfDay) {
            return value;
        }
        String stringValue = value.toString();
        if (StringUtil.isBlank(stringValue) || "uncertain".equalsIgnoreCase(stringValue)) {
            return Uncertain.INSTANCE;
        }
        // Find the time in value based on pattern
        final Pattern timePattern = Pattern.compile(TIME_PATTERN);

        final Matcher m = timePattern.matcher(stringValue);
        // For a value such as "at 13:45:30.0", the first match is "13:45:30.0". With no match, the
        // whole string goes on and fails the anchored check.
        if (m.find()) {
            stringValue = m.group(0);
        }
        return parseStringValue(stringValue, tableName, columnName);
    }

    @Override
    public String formatAsString(final Object value, final String tableName, final String columnName) {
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
    public Object formatForDatabase(final Object value, final String tableName, final String columnName) {
        if (value instanceof TemporalValue) {
            throw new ValueParserException("TemporalValue output is not supported");
        }
        if (value == null) {
            return null;
        }
        if (value == Uncertain.INSTANCE) {
            return null;
        }

        if (value instanceof TimeOfDay) {
            return value;
        }

        throw new ValueParserException("Unexpected type for Time format " + value);
    }

    public Object formatTimeValue(Object value) {
        // Time.valueOf expects hh:mm:ss text and throws IllegalArgumentException for anything
        // else.
        Time time = Time.valueOf(value.toString());
        return time;
    }
}
