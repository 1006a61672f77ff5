package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A request whose security does not match its session's (HTTP 403).
 */
public class AuthenticationError extends HTTPResponseError
{
    private static final long serialVersionUID = 1L;

    public AuthenticationError(String msg)
    {
        super(msg, 403);
    }
}
