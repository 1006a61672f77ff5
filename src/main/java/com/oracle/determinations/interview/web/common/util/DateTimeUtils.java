package com.oracle.determinations.interview.web.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the web layer.
 */
public final class DateTimeUtils
{
    private DateTimeUtils()
    {
    }

    /**
     * The date as an HTTP header date (RFC 1123, GMT).
     */
    public static String getHttpDate(Date date)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(date);
    }
}
