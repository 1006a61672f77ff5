package com.oracle.determinations.server.util.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for date formatting.
 */
public final class DateFormattingUtils {

    /**
     * In this class the templates matter only by their lengths, 8 and 19, which set how many
     * characters the truncate methods keep.
     */
    public static final String TIME_TEMPLATE = "hh:mm:ss";
    public static final String DATETIME_TEMPLATE = "yyyy-mm-ddThh:mm:ss";

    /**
     * Invoked to retrieve the RFC 822 representation of the specified time
     * zone.  This is the representation expected in SOAP headers based on the WS-I18N specification.
     * 
     * @param tz
     *            the time zone
     * @return the RFC 822 representation of the specified time zone
     */
    public static String toRFC822TimeZone(TimeZone tz) {
        // Pattern "Z" yields "+1000" for a ten-hour offset, giving "GMT+1000", an ID
        // TimeZone.getTimeZone accepts. The offset is the one in effect at the moment of the call.
        SimpleDateFormat f = new SimpleDateFormat("Z");
        f.setTimeZone(tz);
        return "GMT" + f.format(new Date());
    }

    /**
     * Invoked to truncate the specified date value to ensure it conforms to the
     * expected DATE type.
     * 
     * @param dateValue
     *            the date value to truncate.
     * @return the truncated date value.
     */
    public static String truncateDate(String dateValue) {
        if (dateValue == null || dateValue.length() == 0
                || dateValue.charAt(0) == '-'
                || dateValue.length() < AttributeValueFormatUtils.DATE_FORMAT
                        .length()) {
            // leading '-' is invalid date format. so is a shorter string
            return null;
        }
        return dateValue.substring(0,
                AttributeValueFormatUtils.DATE_FORMAT.length());
    }

    /**
     * Invoked to remove any time zone suffix from the specified datetime value.
     * 
     * @param dateTimeValue
     *            the date time value
     * @return the modified string
     */
    public static String truncateDateTime(String dateTimeValue) {
        if (dateTimeValue == null || dateTimeValue.length() == 0
                || dateTimeValue.charAt(0) == '-'
                || dateTimeValue.length() < DATETIME_TEMPLATE.length()) {
            // leading '-' is invalid date format. so is a shorter string
            return null;
        }
        return dateTimeValue.substring(0, DATETIME_TEMPLATE.length());
    }

    public static String truncateTime(String timeValue) {
        // Unlike the date methods, a leading '-' is not rejected here.
        if (timeValue == null || timeValue.length() < TIME_TEMPLATE.length()) {
            return null;
        }
        return timeValue.substring(0, TIME_TEMPLATE.length());
    }

    /**
     * Invoked to determine if the specified timezone string is compatible with
     * the current time zone.
     * 
     * @param value
     *            the timezone string
     * @param tz
     *            the timezone
     */
    public static void validateTimeZone(String value, TimeZone tz) {
        // This is the offset in effect now, not at the date being parsed.
        int offset = tz.getOffset(new Date().getTime());
        String expectedOffset = getOffsetText(offset);

        // value is the suffix after the datetime, so the date's own hyphens are never seen. A '+'
        // anywhere wins over any '-'.
        int index = value.indexOf("+");
        if (index == -1) {
            index = value.indexOf("-");
        }

        // A suffix with no sign, or shorter than "+hh:mm" (such as "Z" or "+1000"), is accepted
        // without comparison.
        if (index == -1 || index + expectedOffset.length() > value.length()) {
            return;
        }

        String actualOffset = value.substring(index, index
                + expectedOffset.length());
        if (!expectedOffset.equals(actualOffset)) {
            throw new IllegalArgumentException("the specified timezone '"
                    + actualOffset + "' does not match the expected timezone '"
                    + expectedOffset + "'");
        }
    }

    /**
     * Invoked to retrieve the timezone string for the specified offset.
     * 
     * @param engineOffset
     *            the number of milliseconds of offset from GMT
     * @return the timezone string ("+hh:mm" or "-hh:mm")
     */
    private static String getOffsetText(int engineOffset) {

        // Example: -12600000 ms gives 210 minutes, so "-03:30". Leftover seconds are dropped by
        // the integer division.
        int minutes = Math.abs(engineOffset / (1000 * 60));
        int hours = (minutes / 60);
        minutes = minutes % 60;

        String offset = (engineOffset < 0 ? "-" : "+")
                + (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes;

        return offset;
    }
}
