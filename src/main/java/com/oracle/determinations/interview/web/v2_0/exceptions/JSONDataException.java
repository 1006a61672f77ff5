package com.oracle.determinations.interview.web.v2_0.exceptions;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Invalid instance data in a JSON request.
 */
public class JSONDataException extends WebInterviewException implements com.oracle.determinations.interview.engine.data.error.Error
{
    private static final long serialVersionUID = 1L;

    public JSONDataException(String msg)
    {
        super(msg);
    }

    /**
     * Not tied to a control of the screen.
     */
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
