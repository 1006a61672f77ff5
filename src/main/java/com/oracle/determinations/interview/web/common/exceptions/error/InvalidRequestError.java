package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A request with a missing or invalid parameter (HTTP 400).
 */
public class InvalidRequestError extends HTTPResponseError
{
    private static final long serialVersionUID = 1L;

    private final String parameter;
    private final String value;

    /**
     * The message names the parameter and the value that was rejected.
     */
    public InvalidRequestError(String parameter, String value)
    {
        this("Invalid request parameter \"" + parameter + "\": \"" + value + "\"", parameter, value);
    }

    public InvalidRequestError(String msg, String parameter, String value)
    {
        super(msg, 400);
        this.parameter = parameter;
        this.value = value;
    }

    public String getParameter()
    {
        return parameter;
    }

    public String getValue()
    {
        return value;
    }
}
