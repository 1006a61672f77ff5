package com.oracle.determinations.util.datetime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses times of day ({@link TimeOfDay}) with a {@link SimpleDateFormat} pattern
 * such as "h:mm a". Parsing is strict: the whole text must match.
 */
public final class TimeFormatter {

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** The ISO form, HH:mm:ss. */
    public static final TimeFormatter DEFAULT_FORMATTER = new TimeFormatter("HH:mm:ss", Locale.US);

    private final String pattern;
    private final Locale locale;

    public TimeFormatter(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
        createFormat();
    }

    private SimpleDateFormat createFormat() {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(GMT);
        f.setLenient(false);
        return f;
    }

    public String getPattern() {
        return pattern;
    }

    public String format(TimeOfDay time) {
        Calendar cal = new GregorianCalendar(GMT, locale);
        cal.clear();
        cal.set(1970, Calendar.JANUARY, 1, time.getHour(), time.getMinute(), time.getSecond());
        return createFormat().format(cal.getTime());
    }

    /**
     * Reads a time of day.
     *
     * @throws IllegalArgumentException if the text does not have the pattern's form
     */
    public TimeOfDay parse(String text) throws IllegalArgumentException {
        ParsePosition pos = new ParsePosition(0);
        Date d = createFormat().parse(text, pos);
        if (d == null || pos.getIndex() != text.length()) {
            throw new IllegalArgumentException("'" + text + "' is not a time of the form " + pattern);
        }
        Calendar cal = new GregorianCalendar(GMT, locale);
        cal.setTime(d);
        return new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /**
     * The time part of an ISO time or date time: "10:00:00" from "2019-03-05T10:00:00Z" or from
     * "10:00:00.000"; other text as it is.
     *
     * @deprecated read the value with the formatter that matches its form
     */
    @Deprecated
    public static String truncateTime(String value) {
        String v = value.trim();
        int t = v.indexOf('T');
        if (t >= 0) {
            v = v.substring(t + 1);
        }
        return v.length() > 8 ? v.substring(0, 8) : v;
    }
}
