package com.oracle.determinations.connector.core.integration.exception;

/**
 * The data an integration endpoint returned does not fit the operation's model.
 */
public class IntegrationDataParserException extends RuntimeException
{
    private static final long serialVersionUID = -1410356478224871502L;

    public IntegrationDataParserException(String message)
    {
        super(message);
    }

    public IntegrationDataParserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
