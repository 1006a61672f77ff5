package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats values the way HTML5 date, datetime-local and time inputs take them, for the native
 * date pickers: yyyy-MM-dd, yyyy-MM-ddTHH:mm:ss and HH:mm:ss. Templates call it; null gives "".
 */
public final class Html5DateFormatter {
    private static final Html5DateFormatter INSTANCE = new Html5DateFormatter();

    private Html5DateFormatter() {
    }

    public static Html5DateFormatter getInstance() {
        return INSTANCE;
    }

    public String formatDate(Object value) {
        if (value == null)
            return "";
        if (value instanceof YearMonthDay)
            return value.toString();
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
    }

    public String formatDateTime(Object value) {
        return value == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) value);
    }

    public String formatTime(Object value) {
        if (value == null)
            return "";
        TimeOfDay t = (TimeOfDay) value;
        return String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
    }
}
