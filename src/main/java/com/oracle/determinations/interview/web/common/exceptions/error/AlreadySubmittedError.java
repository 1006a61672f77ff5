package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A screen that was already submitted past the interview fence was submitted again.
 */
public class AlreadySubmittedError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    public AlreadySubmittedError()
    {
        super("This screen has already been submitted.");
    }
}
