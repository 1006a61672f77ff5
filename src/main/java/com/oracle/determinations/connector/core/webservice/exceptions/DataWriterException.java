package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Thrown when table data cannot be written to a request or response.
 */
public class DataWriterException extends WebServiceConnectorException {
    private static final long serialVersionUID = -3960237508146373380L;

    public DataWriterException(String message) {
        super(message);
    }

    public DataWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
