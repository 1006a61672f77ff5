package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Thrown when data is detected as not being valid for the types supported
 * by the determinations engine.
 *
 */
public class InvalidDataException extends WebServiceConnectorException {
    private static final long serialVersionUID = 7017556201003262727L;

    public InvalidDataException(String message) {
        super(message);
    }

    /**
     * Formats with String.format, so a literal '%' in the template must be written as '%%'.
     */
    public InvalidDataException(String template, Object ... args) {
        super(String.format(template, args));
    }
}
