/*
 * Reports a failure to write a response, keeping the bare reason apart from the prefixed message.
 */
package com.oracle.determinations.server.exceptions;

public class DeterminationsServerSerializationException extends SoapServerException
{
    private String reason;

    public DeterminationsServerSerializationException(String reason)
    {
        this(reason, (Throwable)null);
    }

    public DeterminationsServerSerializationException(String reason, Throwable throwable)
    {
        super("Could not write response: " + reason, throwable);

        // Only the reason is stored, without the "Could not write response: " prefix, so
        // getReason() returns the caller's text as it was given.
        this.reason = reason;
    }

    public String getReason()
    {
        return this.reason;
    }
}
