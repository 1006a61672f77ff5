package com.oracle.determinations.interview.web.v2_0.exceptions;

/**
 * Asked-for attribute or relationship data that the JSON instance does not hold.
 */
public class MissingJSONDataException extends JSONDataException
{
    private static final long serialVersionUID = 1L;

    public MissingJSONDataException(String msg)
    {
        super(msg);
    }
}
