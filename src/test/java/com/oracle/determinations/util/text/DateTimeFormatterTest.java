/*
 * Checks DateTimeFormatter's parse and format round trips: the fixed-offset ISO forms, ISO text
 * read in a named zone, RFC 3339 with fractional seconds, and the default pattern. A second test
 * checks two kinds of failure. A local time skipped by a daylight-saving change raises
 * DateNotInTimeZoneException. Text that does not fit the pattern raises a plain
 * IllegalArgumentException.
 */
package com.oracle.determinations.util.text;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateTimeFormatterTest {

    private static final TimeZone SYDNEY = TimeZone.getTimeZone("Australia/Sydney");

    @Test
    void isoForms() {
        Date d = DateTimeFormatter.parseISOGMT("2019-03-05T14:05:09Z");
        // Date.UTC counts years from 1900 and months from zero, so this is the same UTC instant
        // the text names.
        assertEquals(Date.UTC(119, 2, 5, 14, 5, 9), d.getTime());
        assertEquals("2019-03-05T14:05:09Z", DateTimeFormatter.formatISOGMT(d));
        // With the +11:00 offset written out, the Sydney local time on the following day names the
        // same instant as the Z form.
        assertEquals(d, DateTimeFormatter.parseISO(SYDNEY, "2019-03-06T01:05:09+11:00"));
        assertEquals(d, DateTimeFormatter.parseISO(SYDNEY, "2019-03-06T01:05:09")); // no offset: read in the zone
        assertEquals("2019-03-06T01:05:09", DateTimeFormatter.formatISO(SYDNEY, d));
        // The fraction .25 adds 250 milliseconds. RFC 3339 needs an offset, so the same text
        // without Z is rejected next.
        assertEquals(d.getTime() + 250, DateTimeFormatter.parseRFC3339DateTime("2019-03-05T14:05:09.25Z").getTime());
        assertThrows(IllegalArgumentException.class, () -> DateTimeFormatter.parseRFC3339DateTime("2019-03-05T14:05:09"));
        // A day past the end of its month is rejected rather than rolled into the next month.
        assertThrows(IllegalArgumentException.class, () -> DateTimeFormatter.parseISOGMT("2019-02-30T00:00:00Z"));
        // The default pattern takes a date alone as midnight in the given zone.
        assertEquals(DateTimeFormatter.parseISOGMT("2019-03-05T00:00:00Z"), DateTimeFormatter.parseDefault(
            TimeZone.getTimeZone("GMT"), "2019-03-05"));
        assertEquals(d, DateTimeFormatter.parseDefault(TimeZone.getTimeZone("GMT"), "2019-03-05 14:05:09"));
    }

    @Test
    void timeSkippedByDaylightSavingDoesNotExist() {
        // clocks in Sydney went from 02:00 to 03:00 on 2019-10-06
        assertThrows(DateNotInTimeZoneException.class, () -> DateTimeFormatter.parseDefault(SYDNEY, "2019-10-06 02:30:00"));
        DateTimeFormatter f = new DateTimeFormatter("dd/MM/yyyy HH:mm", SYDNEY, Locale.UK);
        assertThrows(DateNotInTimeZoneException.class, () -> f.parse("06/10/2019 02:30"));
        // 03:30 exists after the clocks moved forward, so it parses and formats back unchanged.
        Date ok = f.parse("06/10/2019 03:30");
        assertEquals("06/10/2019 03:30", f.format(ok));
        // A pattern mismatch fails too, but not as DateNotInTimeZoneException, so callers can tell
        // the two failures apart.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> f.parse("6 Oct 2019"));
        assertFalse(e instanceof DateNotInTimeZoneException);
    }
}
