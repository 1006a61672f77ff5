package com.oracle.determinations.util.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time of day on the wall clock, with no time zone: the day and the time an instant
 * shows in some zone. {@link #toCalendar(TimeZone)} places it back in a zone.
 */
public final class DateTime implements Comparable<DateTime>, Serializable {

    private static final long serialVersionUID = 1L;

    private final YearMonthDay date;
    private final TimeOfDay time;
    private final int millisecond;

    public DateTime(YearMonthDay date, TimeOfDay time) {
        this(date, time, 0);
    }

    public DateTime(YearMonthDay date, TimeOfDay time, int millisecond) {
        if (date == null || time == null) {
            throw new IllegalArgumentException("A date time needs a date and a time");
        }
        if (millisecond < 0 || millisecond > 999) {
            throw new IllegalArgumentException("Invalid millisecond " + millisecond);
        }
        this.date = date;
        this.time = time;
        this.millisecond = millisecond;
    }

    /**
     * The date and time the instant shows in the time zone.
     */
    public DateTime(Date instant, TimeZone tz) {
        Calendar cal = new GregorianCalendar(tz);
        cal.setTime(instant);
        this.date = YearMonthDay.fromDate(instant, tz);
        this.time = new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        this.millisecond = cal.get(Calendar.MILLISECOND);
    }

    public YearMonthDay getDate() {
        return date;
    }

    public TimeOfDay getTime() {
        return time;
    }

    public int getMillisecond() {
        return millisecond;
    }

    /**
     * A calendar in the time zone set to this date and time.
     */
    public Calendar toCalendar(TimeZone tz) {
        int[] ymd = date.toGregorianDate();
        Calendar cal = new GregorianCalendar(tz);
        cal.clear();
        cal.set(ymd[0], ymd[1] - 1, ymd[2], time.getHour(), time.getMinute(), time.getSecond());
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal;
    }

    /**
     * The instant this date and time is in the time zone.
     */
    public Date toDate(TimeZone tz) {
        return toCalendar(tz).getTime();
    }

    @Override
    public int compareTo(DateTime o) {
        int c = date.compareTo(o.date);
        if (c == 0) {
            c = time.compareTo(o.time);
        }
        return c != 0 ? c : Integer.compare(millisecond, o.millisecond);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && compareTo((DateTime) o) == 0;
    }

    @Override
    public int hashCode() {
        return (date.hashCode() * 31 + time.hashCode()) * 31 + millisecond;
    }

    /**
     * ISO form, e.g. 2019-03-05T14:05:09.
     */
    @Override
    public String toString() {
        return date + "T" + TimeFormatter.DEFAULT_FORMATTER.format(time);
    }
}
