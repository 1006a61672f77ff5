package com.oracle.determinations.util.text;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats and parses date times (instants, {@link Date}) in a time zone.
 * <ul>
 * <li>An instance works with a {@link SimpleDateFormat} pattern, a time zone and a locale, as
 * the formats of a policy model do. Parsing is strict.</li>
 * <li>The static methods read and write the fixed forms: ISO 8601 / RFC 3339
 * ("2019-03-05T14:05:09Z", "2019-03-05T14:05:09.250+10:00", or without an offset, read in a
 * given zone) and the default form "2019-03-05 14:05:09".</li>
 * </ul>
 * A date time read in a zone must exist there: a wall-clock time skipped when daylight saving
 * starts gives {@link DateNotInTimeZoneException}.
 */
public final class DateTimeFormatter {

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private static final Pattern ISO = Pattern.compile(
        "(-?\\d{4,})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?"
            + "\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

    private final String pattern;
    private final TimeZone timeZone;
    private final Locale locale;

    public DateTimeFormatter(String pattern, TimeZone timeZone, Locale locale) {
        this.pattern = pattern;
        this.timeZone = timeZone;
        this.locale = locale;
        createFormat(pattern, timeZone, locale);
    }

    private static SimpleDateFormat createFormat(String pattern, TimeZone tz, Locale locale) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(tz);
        f.setLenient(false);
        return f;
    }

    public String getPattern() {
        return pattern;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String format(Date date) {
        return createFormat(pattern, timeZone, locale).format(date);
    }

    /**
     * Reads a date time of this formatter's pattern in its time zone.
     *
     * @throws DateNotInTimeZoneException if the time does not exist in the zone
     * @throws IllegalArgumentException if the text does not have the pattern's form
     */
    public Date parse(String text) throws IllegalArgumentException {
        return parse(pattern, timeZone, locale, text);
    }

    // ---------------------------------------------------------------- static forms

    public static String format(String pattern, TimeZone tz, Locale locale, Date date) {
        return createFormat(pattern, tz, locale).format(date);
    }

    /**
     * Reads text of the pattern in the time zone; the whole text must match.
     */
    public static Date parse(String pattern, TimeZone tz, Locale locale, String text) throws IllegalArgumentException {
        if (text == null) {
            throw new IllegalArgumentException("No date time given");
        }
        ParsePosition pos = new ParsePosition(0);
        Date d = createFormat(pattern, tz, locale).parse(text, pos);
        if (d == null || pos.getIndex() != text.length()) {
            if (d == null && existsLeniently(pattern, tz, locale, text)) {
                throw new DateNotInTimeZoneException(text, tz.getID());
            }
            throw new IllegalArgumentException("'" + text + "' is not a date time of the form " + pattern);
        }
        return d;
    }

    /** True if the text reads as a real day and time in GMT, so only the zone rejects it. */
    private static boolean existsLeniently(String pattern, TimeZone tz, Locale locale, String text) {
        if (tz.getRawOffset() == 0 && !tz.useDaylightTime()) {
            return false;
        }
        ParsePosition pos = new ParsePosition(0);
        return createFormat(pattern, GMT, locale).parse(text, pos) != null && pos.getIndex() == text.length();
    }

    /**
     * "2019-03-05T14:05:09Z": the instant in GMT, to the second.
     */
    public static String formatISOGMT(Date date) {
        return date == null ? null : format("yyyy-MM-dd'T'HH:mm:ss'Z'", GMT, Locale.US, date);
    }

    /**
     * "2019-03-05T14:05:09": the wall-clock date and time in the zone, to the second.
     */
    public static String formatISO(TimeZone tz, Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss", tz, Locale.US, date);
    }

    /**
     * Reads an ISO 8601 date time; without an offset it is read in GMT.
     */
    public static Date parseISOGMT(String text) throws IllegalArgumentException {
        return parseISO(GMT, text);
    }

    /**
     * Reads an ISO 8601 date time: "yyyy-MM-dd'T'HH:mm[:ss[.fraction]]" with an optional offset
     * ("Z", "+10:00", "+1000", "+10"); without an offset it is read in the given zone. A date
     * alone is midnight.
     *
     * @throws DateNotInTimeZoneException if the time has no offset and does not exist in the zone
     * @throws IllegalArgumentException if the text is not of that form or names no real date
     */
    public static Date parseISO(TimeZone tz, String text) throws IllegalArgumentException {
        return parseISO(tz, text, false, true);
    }

    /**
     * Reads an RFC 3339 date time, which must have a time and an offset.
     */
    public static Date parseRFC3339DateTime(String text) throws IllegalArgumentException {
        return parseISO(GMT, text, true, false);
    }

    /**
     * Reads a date time with or without an offset: the ISO forms of {@link #parseISO} and the
     * default form; without an offset it is read in the given zone.
     */
    public static Date parseWithTimezone(TimeZone tz, String text) throws IllegalArgumentException {
        return parseISO(tz, text, false, true);
    }

    /**
     * Reads the default form "yyyy-MM-dd HH:mm:ss" (the 'T' form and a date alone are also read)
     * in the zone.
     */
    public static Date parseDefault(TimeZone tz, String text) throws IllegalArgumentException {
        return parseISO(tz, text, false, true);
    }

    private static Date parseISO(TimeZone tz, String text, boolean offsetRequired, boolean dateOnlyAllowed) {
        if (text == null) {
            throw new IllegalArgumentException("No date time given");
        }
        String t = text.trim();
        Matcher m = ISO.matcher(t);
        if (!m.matches()) {
            throw new IllegalArgumentException("'" + text + "' is not an ISO date time");
        }
        if (m.group(4) == null && !dateOnlyAllowed) {
            throw new IllegalArgumentException("'" + text + "' has no time");
        }
        String offset = m.group(8);
        if (offset == null && offsetRequired) {
            throw new IllegalArgumentException("'" + text + "' has no time zone offset");
        }
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        int hour = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        int minute = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
        int second = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
        int milli = 0;
        if (m.group(7) != null) {
            String frac = (m.group(7) + "00").substring(0, 3);
            milli = Integer.parseInt(frac);
        }
        if (month < 1 || month > 12 || day < 1 || day > daysInMonth(year, month) || hour > 23 || minute > 59
                || second > 59) {
            throw new IllegalArgumentException("'" + text + "' is not a real date and time");
        }
        TimeZone zone = tz;
        if (offset != null) {
            zone = offsetZone(offset);
        }
        Calendar cal = new GregorianCalendar(zone);
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, milli);
        Date result = cal.getTime();
        if (offset == null) {
            // a wall-clock time skipped in the zone moves when read back
            Calendar check = new GregorianCalendar(zone);
            check.setTime(result);
            if (check.get(Calendar.HOUR_OF_DAY) != hour || check.get(Calendar.MINUTE) != minute
                    || check.get(Calendar.DAY_OF_MONTH) != day) {
                throw new DateNotInTimeZoneException(text, zone.getID());
            }
        }
        return result;
    }

    private static TimeZone offsetZone(String offset) {
        if (offset.equalsIgnoreCase("Z")) {
            return GMT;
        }
        String digits = offset.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
        if (hours > 23 || minutes > 59) {
            throw new IllegalArgumentException("Invalid time zone offset " + offset);
        }
        int millis = (hours * 60 + minutes) * 60000 * (offset.charAt(0) == '-' ? -1 : 1);
        return new java.util.SimpleTimeZone(millis, "GMT" + offset);
    }

    private static int daysInMonth(int year, int month) {
        switch (month) {
        case 2:
            return (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 29 : 28;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        default:
            return 31;
        }
    }
}
