package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A new session context was given a key that is still in use.
 */
public class DuplicateSessionKeyError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    public DuplicateSessionKeyError(String sessionId)
    {
        super("Duplicate session key: " + sessionId);
    }
}
