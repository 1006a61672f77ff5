package com.oracle.determinations.util.text;

/**
 * Thrown when a date and time of day does not exist in the time zone it is read in, because the
 * clocks skip it (the start of daylight saving time).
 */
public class DateNotInTimeZoneException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public DateNotInTimeZoneException(String value, String timeZoneId) {
        super("The date and time '" + value + "' does not exist in the time zone " + timeZoneId);
    }
}
