/*
 * Exercises YearMonthDay, a calendar date with parsing, comparison, field arithmetic and
 * conversion to and from instants, along with the strict date and time formatters. The tests pin
 * down that month and year arithmetic clamps to the month's end, that LATEST cannot be passed, and
 * that the day of an instant depends on the time zone.
 */
package com.oracle.determinations.util.datetime;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class YearMonthDayTest {

    @Test
    void parseFormatAndCompare() {
        YearMonthDay d = YearMonthDay.fromString("2020-02-29");
        assertEquals("2020-02-29", d.toString());
        assertEquals(2020, d.getYear());
        assertEquals(2, d.getMonth());
        assertEquals(29, d.getDay());
        // Years below 1000 are padded to four digits.
        assertEquals("0007-01-05", new YearMonthDay(7, 1, 5).toString());
        assertTrue(d.before(YearMonthDay.fromString("2020-03-01")));
        assertEquals(1, YearMonthDay.fromString("2020-03-01").dayDelta(d));
        assertEquals(d, YearMonthDay.fromValue(d.getDateValue()));
        assertSame(YearMonthDay.LATEST, YearMonthDay.fromValue(YearMonthDay.LATEST.getDateValue()));
        // A single-digit month is rejected, so fromString demands the padded form.
        assertThrows(RuntimeException.class, () -> YearMonthDay.fromString("2020-2-29"));
    }

    @Test
    void arithmeticClampsToMonthEnd() {
        // February 2007 has no 31st, so January 31 plus one month is cut to the 28th.
        assertEquals("2007-02-28", YearMonthDay.fromString("2007-01-31").add(Calendar.MONTH, 1).toString());
        assertEquals("2009-02-28", YearMonthDay.fromString("2008-02-29").add(Calendar.YEAR, 1).toString());
        // Two months back from January 30 reaches November, which has 30 days, so the day stays
        // 30.
        assertEquals("2006-11-30", YearMonthDay.fromString("2007-01-30").add(Calendar.MONTH, -2).toString());
        assertEquals("2008-03-07", YearMonthDay.fromString("2008-02-29").add(Calendar.WEEK_OF_YEAR, 1).toString());
        assertEquals(29, YearMonthDay.daysInMonth(2000, 2));
        // 1900 is divisible by 100 but not by 400, so it has no leap day, while 2000 is divisible
        // by 400.
        assertEquals(28, YearMonthDay.daysInMonth(1900, 2));
        assertSame(YearMonthDay.LATEST, YearMonthDay.LATEST.add(Calendar.DAY_OF_MONTH, 1));
        // moving past year 9999 ends instead of looping
        assertTimeoutPreemptively(Duration.ofSeconds(2),
            () -> YearMonthDay.fromString("9999-12-31").add(Calendar.MONTH, 1));
    }

    @Test
    void dayOfAnInstantDependsOnTheZone() {
        // Date.UTC counts years from 1900 and months from zero, so 120 and 0 give January 2020.
        Date instant = new Date(Date.UTC(120, 0, 1, 23, 30, 0)); // 2020-01-01 23:30 GMT
        assertEquals("2020-01-01", YearMonthDay.fromGMTDate(instant).toString());
        // Sydney is ahead of GMT, so 23:30 GMT is already the next day there.
        assertEquals("2020-01-02", YearMonthDay.fromDate(instant, TimeZone.getTimeZone("Australia/Sydney")).toString());
        // toGMTDate gives midnight GMT of the day, which is the instant less 23 hours 30 minutes.
        assertEquals(instant.getTime() - (23 * 60 + 30) * 60000L, YearMonthDay.fromGMTDate(instant).toGMTDate().getTime());
        DateTime dt = new DateTime(instant, TimeZone.getTimeZone("GMT"));
        assertEquals("2020-01-01T23:30:00", dt.toString());
        assertEquals(instant, dt.toCalendar(TimeZone.getTimeZone("GMT")).getTime());
    }

    @Test
    void formattersAreStrict() {
        YearMonthDayFormatter f = new YearMonthDayFormatter("dd/MM/yyyy", Locale.UK);
        assertEquals("2020-03-04", f.parse("04/03/2020").toString());
        assertEquals("04/03/2020", f.format(YearMonthDay.fromString("2020-03-04")));
        // February 31 fits the pattern but is no real date, so it raises the specific exception.
        // Text of another shape, or with trailing characters, raises a plain
        // IllegalArgumentException.
        assertThrows(InvalidYearMonthDayException.class, () -> f.parse("31/02/2020"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> f.parse("2020-03-04"));
        assertFalse(e instanceof InvalidYearMonthDayException);
        assertThrows(IllegalArgumentException.class, () -> f.parse("04/03/2020x"));

        TimeFormatter t = new TimeFormatter("h:mm a", Locale.US);
        assertEquals(new TimeOfDay(13, 5, 0), t.parse("1:05 PM"));
        assertEquals("1:05 PM", t.format(new TimeOfDay(13, 5, 59)));
        assertEquals("07:08:09", TimeOfDay.parse("7:8:9").toString());
        assertThrows(IllegalArgumentException.class, () -> TimeOfDay.parse("24:00:00"));
        assertThrows(IllegalArgumentException.class, () -> TimeOfDay.parse("10:00"));
    }
}
