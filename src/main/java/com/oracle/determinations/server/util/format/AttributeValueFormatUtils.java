package com.oracle.determinations.server.util.format;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.HaleyDateFormat;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to support the mapping of Attribute values to XML Schema format
 * and vice-versa.
 */
public final class AttributeValueFormatUtils {

    /**
     * The acceptable date format for DATE attribute values.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The acceptable date format for DATE attribute values with time components.
     */
    public static String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The acceptable format for DOUBLE attribute values.
     */
    public static String DOUBLE_FORMAT = "0.0########################";

    /**
     * The string representation used for the Uncertain value.
     */
    public static String UNCERTAIN_VALUE = "uncertain";

    /**
     * Invoked to retrieve a java type value for the specified type and XML
     * string representation of the value.
     * 
     * @param type
     *            the type
     * @param value
     *            the XML string representation of the value
     * @param currentTimeZone
     *            the time zone to use for DATETIME values
     * @return the java type value (a Boolean, Double, String, Date, time of
     *         day, or the Uncertain instance)
     */
    public static Object fromXmlString(byte type, String value,
            TimeZone currentTimeZone) {

        if (value == null) {
            // it is possible the value is intentionally null
            return null;
        }

        // This is checked before trimming and is case-sensitive, so " uncertain" or "Uncertain"
        // falls through to the type parsing.
        if (value.equals(UNCERTAIN_VALUE)) {
            return Uncertain.INSTANCE;
        }

        // Every type except 2 works on the trimmed text. Type 2 returns the value exactly as
        // given.
        String v = value.trim();

        switch (type) {
        case AttributeType.TIME_OF_DAY:
            try {
                // Only the first eight characters, the length of "hh:mm:ss", are parsed, so
                // fractional seconds or a zone suffix are ignored. The catch turns both the null
                // case and any parse failure into the same exception.
                String normTime = DateFormattingUtils.truncateTime(v);
                if (normTime == null) {
                    throw new IllegalArgumentException("value '" + value
                            + "' is not a valid time value.");
                }
                return HaleyDateFormat.parseTime(normTime);
            } catch (Exception ex) {
                throw new IllegalArgumentException("value '" + value
                        + "' is not a valid time value.");
            }
        case AttributeType.BOOLEAN:
            // Accepts "true" and "false" in any case, plus "1" and "0".
            if (v.toLowerCase().equals("true") || v.equals("1")) {
                return Boolean.TRUE;
            }
            if (v.toLowerCase().equals("false") || v.equals("0")) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("value '" + value
                    + "' is not a valid boolean value");
        case AttributeType.TEXT:
            return value;
        case AttributeType.NUMBER:
        case AttributeType.CURRENCY:
            try {
                // US symbols fix '.' as the decimal separator whatever the default locale. parse
                // stops at the first character it cannot use, so "1.5x" gives 1.5. It returns a
                // Long or a Double, hence doubleValue().
                DecimalFormat f = new DecimalFormat(DOUBLE_FORMAT,
                        new DecimalFormatSymbols(Locale.US));
                return f.parse(v).doubleValue();
            } catch (ParseException ex) {
                throw new IllegalArgumentException("value '" + value
                        + "' is not a valid decimal value");
            }
        case AttributeType.DATE:
            try {
                // Keeps the first ten characters, so "2020-01-31+10:00" is parsed as "2020-01-31".
                // A leading '-' or shorter text gives null.
                String normDate = DateFormattingUtils.truncateDate(v);
                if (normDate == null) {
                    throw new IllegalArgumentException("value '" + value
                            + "' is not a valid date value");
                }
                SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT,
                        new DateFormatSymbols(Locale.US));
                // Non-lenient, so "2020-02-30" fails instead of rolling into March. The date is
                // read in the JVM default time zone.
                f.setLenient(false);
                return f.parse(normDate);
            } catch (ParseException ex) {
                throw new IllegalArgumentException("value '" + value
                        + "' is not a valid date value");
            }
        case AttributeType.DATETIME:
            try {
                // Keeps the first 19 characters. The rest, e.g. "+10:00" in
                // "2020-01-31T10:20:30+10:00", goes to the offset check below. currentTimeZone
                // must not be null for this type.
                String normDateTime = DateFormattingUtils.truncateDateTime(v);
                if (normDateTime == null) {
                    throw new IllegalArgumentException("value '" + value
                            + "' is not a valid datetime value");
                }

                String timezone = v.substring(normDateTime.length());
                // A mismatch throws IllegalArgumentException, which the ParseException handler
                // does not catch.
                DateFormattingUtils.validateTimeZone(timezone, currentTimeZone);
                SimpleDateFormat f = new SimpleDateFormat(DATE_TIME_FORMAT,
                        new DateFormatSymbols(Locale.US));
                // Strict parsing in the JVM default time zone. currentTimeZone serves only the
                // suffix check above.
                f.setLenient(false);
                return f.parse(normDateTime);
            } catch (ParseException ex) {

                throw new IllegalArgumentException("value '" + value
                        + "' is not a valid datetime value");
            }
        default:
            throw new IllegalArgumentException("invalid type specified");
        }
    }

    /**
     * Invoked to retrieve the XML string representation of the specified java
     * type value.
     * 
     * @param value
     *            the java type value (a Boolean, Double, String, Date, time of
     *            day, or Uncertain)
     * @param type
     *            the type
     * @return the XML string representation
     */
    public static String toXmlString(Object value, byte type) {

        if (value == null) {
            // it is possible the value is intentionally null
            return null;
        } else if (value == Uncertain.INSTANCE) {
            return UNCERTAIN_VALUE;
        }

        switch (type) {
        case AttributeType.TIME_OF_DAY:
            if (!(value instanceof TimeOfDay)) {
                throw new IllegalArgumentException(
                        "expected TimeOfDay value");
            }
            return HaleyDateFormat.formatTime((TimeOfDay) value);
        case AttributeType.BOOLEAN:
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException("expected Boolean value");
            }
            return value == Boolean.TRUE ? "true" : "false";
        case AttributeType.TEXT:
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("expected String value");
            }
            return (String) value;
        case AttributeType.NUMBER:
        case AttributeType.CURRENCY: {
            // Only a Double passes, not other Number types.
            if (!(value instanceof Double)) {
                throw new IllegalArgumentException("expected Number value");
            }
            // No grouping and at least one fraction digit, so 3.0 gives "3.0" and 1234567.25 gives
            // "1234567.25".
            DecimalFormat numFormat = new DecimalFormat(DOUBLE_FORMAT,
                    new DecimalFormatSymbols(Locale.US));
            return numFormat.format(value);
        }
        case AttributeType.DATE: {
            if (!(value instanceof Date)) {
                throw new IllegalArgumentException("expected Date value");
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT,
                    new DateFormatSymbols(Locale.US));
            // Formatted in the JVM default time zone.
            return dateFormat.format((Date) value);
        }
        case AttributeType.DATETIME:
            if (!(value instanceof Date)) {
                throw new IllegalArgumentException("expected Date value");
            }
            SimpleDateFormat dtFormat = new SimpleDateFormat(DATE_TIME_FORMAT,
                    new DateFormatSymbols(Locale.US));
            // Formatted in the JVM default time zone, with no offset suffix in the output.
            return dtFormat.format((Date) value);
        }

        throw new IllegalArgumentException("unrecognised type: " + type);
    }
}
