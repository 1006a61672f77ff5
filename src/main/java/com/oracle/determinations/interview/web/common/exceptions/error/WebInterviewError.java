package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

/**
 * Root of the web interview's errors: an unchecked exception that is also an interview Error, so it
 * can be thrown or carried in a TransactionResult.
 */
public abstract class WebInterviewError extends WebInterviewException implements com.oracle.determinations.interview.engine.data.error.Error
{
    private static final long serialVersionUID = 1L;

    protected WebInterviewError(String msg)
    {
        super(msg);
    }

    protected WebInterviewError(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Not tied to a control of the screen.
     */
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
