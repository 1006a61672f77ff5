package com.oracle.determinations.server.util.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Date formatting functions. */
public final class DateFormattingUtils {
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
}
