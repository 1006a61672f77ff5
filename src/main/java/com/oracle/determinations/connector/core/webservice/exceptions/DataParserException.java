package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Thrown when the table data of a request or response cannot be read.
 */
public class DataParserException extends WebServiceConnectorException {
    private static final long serialVersionUID = 2871095310581302655L;

    public DataParserException(String message) {
        super(message);
    }

    public DataParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
