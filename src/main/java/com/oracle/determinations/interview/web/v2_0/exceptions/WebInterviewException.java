package com.oracle.determinations.interview.web.v2_0.exceptions;

/**
 * Root of the web interview's unchecked exceptions. The error types of the web layer extend it.
 */
public class WebInterviewException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public WebInterviewException()
    {
        super();
    }

    public WebInterviewException(String msg)
    {
        super(msg);
    }

    public WebInterviewException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public WebInterviewException(Throwable cause)
    {
        super(cause);
    }
}
