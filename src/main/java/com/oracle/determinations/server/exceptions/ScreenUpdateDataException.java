package com.oracle.determinations.server.exceptions;

public class ScreenUpdateDataException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link ScreenUpdateDataException}}
     * 
     * @param message message describing the invalid screen update data
     */
    public ScreenUpdateDataException(String message)
    {
        // Reads, e.g.: Invalid screen update data: missing screen id.
        super("Invalid screen update data: " + message);
    }
}
