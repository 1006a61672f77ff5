package com.oracle.determinations.server.exceptions;

import java.util.TimeZone;

/**
 * Thrown when an invalid time zone is provided by a caller.
 */
public class InvalidTimeZoneException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link InvalidTimeZoneException}}
     * 
     * @param expected
     * @param actual
     */
    public InvalidTimeZoneException(TimeZone expected, TimeZone actual)
    {
        this(expected, actual, null);
    }

    /**
     * Constraints the constructor for {@link InvalidTimeZoneException}}
     * 
     * @param expected
     * @param actual
     * @param ex
     */
    public InvalidTimeZoneException(TimeZone expected, TimeZone actual, Exception ex)
    {
        // Expected UTC, actual GMT reads: ... Expected: 'UTC', Actual: 'GMT'. Both zones must be
        // non-null; ex may be null.
        super("The specified timezone does not match the expected timezone. Expected: '" + expected.getID() + "', Actual: '" + actual.getID() + "'.", ex);
    }

    /**
     * Constraints the constructor for {@link InvalidTimeZoneException}
     * 
     * @param message
     */
    public InvalidTimeZoneException(String message)
    {
        // Free-form message for cases where there are not two zones to compare.
        super(message);
    }
}
