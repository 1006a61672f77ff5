/*
 * Formats a millisecond duration as unpadded hours, two-digit minutes and two-digit seconds.
 */
package com.oracle.determinations.util;

public class TimeUtil {

    private static final String TIME_FORMAT = "%d:%02d:%02d";

    private static final int MILLIS_IN_SEC = 1000;
    private static final int MILLIS_IN_MIN = 1000*60;
    private static final int MILLIS_IN_HOUR = 1000*60*60;

    public static String getFormattedTime(long timeMs) {
        // Any value whose whole-second count truncates to zero gets this text instead of 0:00:00.
        if (timeMs/MILLIS_IN_SEC == 0) return "Less than 1 second";

        long hours = timeMs/MILLIS_IN_HOUR;
        // For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds, so "1:02:05".
        long minutes =  (timeMs % (MILLIS_IN_HOUR)) / MILLIS_IN_MIN;
        long seconds = ((timeMs % (MILLIS_IN_HOUR)) % (MILLIS_IN_MIN)) / MILLIS_IN_SEC;

        return String.format(TIME_FORMAT, hours, minutes, seconds);
    }
}
