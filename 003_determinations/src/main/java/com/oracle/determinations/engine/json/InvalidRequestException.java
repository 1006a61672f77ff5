package com.oracle.determinations.engine.json;

/**
 * A JSON request whose data does not fit the policy model: a value of the wrong form or one the
 * attribute refuses. The message names the field.
 */
public class InvalidRequestException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message)
    {
        super(message);
    }

    public InvalidRequestException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InvalidRequestException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
