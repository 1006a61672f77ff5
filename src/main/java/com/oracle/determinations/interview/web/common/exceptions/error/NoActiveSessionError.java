package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * No interview session is available for the request. It may carry the URI that starts a new one.
 */
public class NoActiveSessionError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    private final String restartURI;

    public NoActiveSessionError()
    {
        this("No interview session available.");
    }

    public NoActiveSessionError(String msg)
    {
        this(msg, null);
    }

    public NoActiveSessionError(String msg, String restartURI)
    {
        super(msg);
        this.restartURI = restartURI;
    }

    public String getRestartURI()
    {
        return restartURI;
    }
}
