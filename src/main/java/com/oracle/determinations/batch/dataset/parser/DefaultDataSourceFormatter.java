/*
 * Holds one formatter per DataType, filled with defaults in the constructor. Subclasses such as
 * ConfigurableDataSourceFormatter replace entries through setValueFormatter after the super
 * constructor has run. The two static helpers give the formatters in this package the same
 * uncertain-text test and the same refusal of temporal values. The date and date-time formatters
 * take the rulebase time zone, so the same database instant can map to a different calendar day
 * under a different zone.
 */
package com.oracle.determinations.batch.dataset.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.oracle.determinations.batch.dataset.DataType;
import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.StringUtil;
import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * The formatters used when the configuration sets none: booleans as true/false (boolean values in
 * the database), numbers, text,
 * dates as yyyy-mm-dd, times as hh:mm:ss and date-times as yyyy-mm-ddThh:mm:ss in the rulebase's
 * time zone. Blank text and "uncertain" read as uncertain.
 */
public class DefaultDataSourceFormatter implements DataSourceFormatter {

    private final Map<DataType, ValueFormatter> formatters = new HashMap<>();

    public DefaultDataSourceFormatter(TimeZone timeZone) {
        formatters.put(DataType.BOOLEAN, new BooleanValueFormatter());
        formatters.put(DataType.NUMBER, new NumberValueFormatter());
        formatters.put(DataType.TEXT, new StringValueFormatter());
        formatters.put(DataType.DATE, new DateValueFormatter(timeZone));
        formatters.put(DataType.TIME, new TimeValueFormatter());
        formatters.put(DataType.DATETIME, new DateTimeValueFormatter(timeZone));
        formatters.put(DataType.INTEGER, new IntegerValueFormatter());
    }

    @Override
    public ValueFormatter getValueFormatter(DataType type) {
        // Returns null for a type that has no entry in the map.
        return formatters.get(type);
    }

    /**
     * Sets the formatter used for a data type in place of the default one.
     */
    protected void setValueFormatter(DataType type, ValueFormatter formatter) {
        formatters.put(type, formatter);
    }

    /**
     * True for text that StringUtil counts as blank and for "uncertain" in any case with
     * surrounding spaces, so " Uncertain " reads as uncertain.
     */
    static boolean isUncertainText(String value) {
        return StringUtil.isBlank(value) || "uncertain".equalsIgnoreCase(value.trim());
    }

    /**
     * ValueParserException is thrown here without a throws clause, so it is unchecked and reaches
     * callers of the format methods without being declared.
     */
    static void checkNotTemporal(Object value) {
        if (value instanceof TemporalValue) {
            throw new ValueParserException("TemporalValue output is not supported");
        }
    }

    /**
     * Booleans without a configured format: true/false text in CSV files, Boolean values for the
     * database, which a boolean column takes as it is.
     */
    static class BooleanValueFormatter extends ConfigurableBooleanValueFormatter {
        BooleanValueFormatter() {
            super("true", "false");
        }

        /**
         * The inherited version writes the texts true and false; this one hands the Boolean itself
         * to the database. Values that are not Boolean, uncertain among them, become null.
         */
        @Override
        public Object formatForDatabase(Object value, String tableName, String columnName) {
            checkNotTemporal(value);
            return value instanceof Boolean ? value : null;
        }
    }

    /**
     * Dates are YearMonthDay values, read from yyyy-mm-dd text or from database dates in the
     * rulebase's time zone.
     */
    static class DateValueFormatter implements ValueFormatter {
        private final TimeZone timeZone;

        DateValueFormatter(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        @Override
        public Object parseStringValue(String value, String tableName, String columnName) throws ValueParserException {
            if (isUncertainText(value)) {
                return Uncertain.INSTANCE;
            }
            try {
                // Any exception from YearMonthDay is wrapped, keeping the cause, with the original
                // text and the expected pattern in the message.
                return YearMonthDay.fromString(value.trim());
            } catch (Exception ex) {
                throw new ValueParserException("Error parsing date for column '" + columnName + "' in table '"
                        + tableName + "'. Value '" + value + "' does not match format yyyy-mm-dd", ex);
            }
        }

        @Override
        public Object parseDatabaseValue(Object value, String tableName, String columnName,
                AttributeEnumeration enumeration) throws ValueParserException {
            if (value == null) {
                return Uncertain.INSTANCE;
            }
            if (value instanceof YearMonthDay) {
                return value;
            }
            if (value instanceof DateTime) {
                return ((DateTime) value).getDate();
            }
            // java.sql.Date values also land here, since they extend java.util.Date; the instant
            // is turned into a day in the rulebase's zone.
            if (value instanceof Date) {
                return YearMonthDay.fromDate((Date) value, timeZone);
            }
            // Other objects, such as database text, go through toString and the string parser.
            return parseStringValue(value.toString(), tableName, columnName);
        }

        @Override
        public String formatAsString(Object value, String tableName, String columnName) {
            checkNotTemporal(value);
            return value == null || value == Uncertain.INSTANCE ? "" : value.toString();
        }

        @Override
        public Object formatForDatabase(Object value, String tableName, String columnName) {
            checkNotTemporal(value);
            if (value == null || value == Uncertain.INSTANCE) {
                return null;
            }
            // Only a YearMonthDay is accepted; a java.util.Date or a text value throws rather than
            // being converted.
            if (value instanceof YearMonthDay) {
                return value;
            }
            throw new ValueParserException("Unexpected type for Date format " + value);
        }
    }

    /**
     * Date-times are java.util.Date values, read from yyyy-mm-ddThh:mm:ss text (a space may stand
     * for the T) in the rulebase's time zone.
     */
    static class DateTimeValueFormatter implements ValueFormatter {
        private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
        private final TimeZone timeZone;

        DateTimeValueFormatter(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        /**
         * A new SimpleDateFormat is made on each call, because that class keeps mutable state and
         * is not thread-safe. It is non-lenient, so day 30 of February is rejected instead of
         * rolling into March.
         */
        private SimpleDateFormat format() {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT);
            format.setLenient(false);
            format.setTimeZone(timeZone);
            return format;
        }

        @Override
        public Object parseStringValue(String value, String tableName, String columnName) throws ValueParserException {
            if (isUncertainText(value)) {
                return Uncertain.INSTANCE;
            }
            // Text in the form yyyy-MM-dd HH:mm:ss.SSS is trimmed, has each space turned into T,
            // and is cut at the first dot, leaving yyyy-MM-ddTHH:mm:ss, so fractional seconds are
            // dropped. A dot at index 0 is left in place.
            String text = value.trim().replace(' ', 'T');
            int fraction = text.indexOf('.');
            if (fraction > 0) {
                text = text.substring(0, fraction);
            }
            try {
                return format().parse(text);
            } catch (ParseException ex) {
                throw new ValueParserException("Error parsing date-time for column '" + columnName + "' in table '"
                        + tableName + "'. Value '" + value + "' does not match format yyyy-mm-ddThh:mm:ss", ex);
            }
        }

        @Override
        public Object parseDatabaseValue(Object value, String tableName, String columnName,
                AttributeEnumeration enumeration) throws ValueParserException {
            if (value == null) {
                return Uncertain.INSTANCE;
            }
            if (value instanceof Date) {
                // Copied into a new Date with the same millisecond instant, so the result is a
                // plain java.util.Date that is not tied to the object the database returned.
                return new Date(((Date) value).getTime());
            }
            if (value instanceof DateTime) {
                // A DateTime is placed in the rulebase's zone through toCalendar before its
                // instant is taken.
                return ((DateTime) value).toCalendar(timeZone).getTime();
            }
            return parseStringValue(value.toString(), tableName, columnName);
        }

        @Override
        public String formatAsString(Object value, String tableName, String columnName) {
            checkNotTemporal(value);
            if (value == null || value == Uncertain.INSTANCE) {
                return "";
            }
            // Dates are written in FORMAT in the rulebase zone, without milliseconds; any other
            // object falls back to toString.
            return value instanceof Date ? format().format((Date) value) : value.toString();
        }

        @Override
        public Object formatForDatabase(Object value, String tableName, String columnName) {
            checkNotTemporal(value);
            if (value == null || value == Uncertain.INSTANCE) {
                return null;
            }
            if (value instanceof Date) {
                // A Date is wrapped as a DateTime in the rulebase zone for the database; other
                // types, YearMonthDay included, throw.
                return new DateTime((Date) value, timeZone);
            }
            throw new ValueParserException("Unexpected type for DateTime format " + value);
        }
    }
}
