package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;

/**
 * <p>
 * An Interview Engine event fired when an input control is validated.
 * </p>
 */
public final class OnValidateControlEvent implements InterviewSessionEvent
{
    /**
     * The control being validated and its transaction result. The constructor always replaces
     * these null defaults, so a null only comes from a null argument.
     */
    private InputInterviewControl control = null;

    private TransactionResult result = null;

    public OnValidateControlEvent(InputInterviewControl control,
                                  TransactionResult result)
    {
        this.control = control;
        this.result = result;
    }
    /** 
     * The {@link InputInterviewControl} object for this validate event.
     */
    public InputInterviewControl getControl()
    {
        return this.control;
    }
    /** 
     * Get the {@link TransactionResult} object associated with this event.
     */
    public TransactionResult getResult()
    {
        return this.result;
    }
}
