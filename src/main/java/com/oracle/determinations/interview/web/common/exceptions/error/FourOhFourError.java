/*
 * A 404 error that can also record the requested URI; the constructors that take no URI pass null
 * for it, so getRequestURI then returns null.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A request for something that is not there (HTTP 404).
 */
public class FourOhFourError extends HTTPResponseError
{
    private static final long serialVersionUID = 1L;

    private final String requestURI;

    public FourOhFourError(String msg)
    {
        // The cast selects the (String, String) constructor, since a bare null would also match
        // the Throwable overload.
        this(msg, (String)null);
    }

    public FourOhFourError(String msg, Throwable cause)
    {
        this(msg, null, cause);
    }

    public FourOhFourError(String msg, String requestURI)
    {
        super(msg, 404);
        this.requestURI = requestURI;
    }

    public FourOhFourError(String msg, String requestURI, Throwable cause)
    {
        super(msg, 404, cause);
        this.requestURI = requestURI;
    }

    public String getRequestURI()
    {
        return requestURI;
    }
}
