package com.oracle.determinations.server.util.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Date formatting functions. */
public final class DateFormattingUtils {

    /**
     * The truncate methods keep as many characters as these templates have: 10, 19 and 8.
     */
    public static final String DATE_TEMPLATE = "yyyy-MM-dd";
    public static final String TIME_TEMPLATE = "hh:mm:ss";
    public static final String DATETIME_TEMPLATE = "yyyy-mm-ddThh:mm:ss";

    /**
     * Converts the given TimeZone to a GMT offset string, using the offset in effect at the current time.
     *
     * @param tz
     *        The timezone to convert
     *
     * @return A formatted string
     *         of the form:
     *         <code>GMT+&lt;HHMM&gt;<br/>
     *         GMT-&lt;HHMM&gt;</code>
     */
    public static String toRFC822TimeZone(TimeZone tz) {
        // Pattern "Z" gives a sign and four digits, e.g. "+0530", so the result is "GMT+0530". A
        // new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("Z");
        f.setTimeZone(tz);

        // The offset is taken at the current instant, so zones with daylight saving give different
        // results at different times of year.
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
                || dateValue.length() < DATE_TEMPLATE.length()) {
            // leading '-' is invalid date format. so is a shorter string
            return null;
        }
        return dateValue.substring(0,
                DATE_TEMPLATE.length());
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

        return (engineOffset < 0 ? "-" : "+")
                + (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes;
    }
}
