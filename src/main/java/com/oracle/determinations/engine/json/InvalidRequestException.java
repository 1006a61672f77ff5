package com.oracle.determinations.engine.json;

/**
 * A JSON request whose data does not fit the policy model: a value of the wrong form or one the
 * attribute refuses. The message names the field; the request is answered as a bad request (400).
 */
public class InvalidRequestException extends SwaggerException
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
        super(cause);
    }

    @Override
    public int getHttpStatusCode()
    {
        return 400;
    }

    @Override
    public String getMessageCode()
    {
        return "InvalidRequest";
    }
}
