package com.oracle.determinations.util.datetime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses dates ({@link YearMonthDay}) with a {@link SimpleDateFormat} pattern such
 * as "dd/MM/yyyy". Parsing is strict: the whole text must match and name a real day.
 */
public final class YearMonthDayFormatter {

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** The ISO form, yyyy-MM-dd. */
    public static final YearMonthDayFormatter ISO_FORMATTER = new YearMonthDayFormatter("yyyy-MM-dd", Locale.US);

    private final String pattern;
    private final Locale locale;

    public YearMonthDayFormatter(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
        createFormat(false); // check the pattern
    }

    private SimpleDateFormat createFormat(boolean lenient) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(GMT);
        f.setLenient(lenient);
        if (!lenient) {
            // two-digit years read as 1950-2049
            f.set2DigitYearStart(new YearMonthDay(1950, 1, 1).toGMTDate());
        }
        return f;
    }

    public String getPattern() {
        return pattern;
    }

    public String format(YearMonthDay date) {
        return createFormat(false).format(date.toGMTDate());
    }

    /**
     * Reads a date.
     *
     * @throws InvalidYearMonthDayException if the text has the pattern's form but the day does not exist
     * @throws IllegalArgumentException if the text does not have the pattern's form
     */
    public YearMonthDay parse(String text) throws IllegalArgumentException {
        Date d = parse(createFormat(false), text);
        if (d == null) {
            if (parse(createFormat(true), text) != null) {
                throw new InvalidYearMonthDayException(text);
            }
            throw new IllegalArgumentException("'" + text + "' is not a date of the form " + pattern);
        }
        return YearMonthDay.fromGMTDate(d);
    }

    private static Date parse(SimpleDateFormat f, String text) {
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(text, pos);
        return d != null && pos.getIndex() == text.length() ? d : null;
    }

    /**
     * The date part of an ISO date or date time: the first ten characters of
     * "2019-03-05T10:00:00", a shorter text as it is.
     *
     * @deprecated read the value with the formatter that matches its form
     */
    @Deprecated
    public static String truncateDate(String value) {
        String v = value.trim();
        return v.length() > 10 ? v.substring(0, 10) : v;
    }
}
