/*
 * Base of the errors that map to an HTTP status; the code is stored without any check and read
 * back through getResponseCode.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * An error that answers with a given HTTP status code.
 */
public class HTTPResponseError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public HTTPResponseError(int responseCode)
    {
        // Builds a default message from the code, so 500 gives "HTTP error 500".
        this("HTTP error " + responseCode, responseCode);
    }

    public HTTPResponseError(String msg, int responseCode)
    {
        super(msg);
        this.responseCode = responseCode;
    }

    public HTTPResponseError(String msg, int responseCode, Throwable cause)
    {
        super(msg, cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
