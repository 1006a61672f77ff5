/*
 * Bundles an input control with a TransactionResult and DataContractOptions into one session
 * event. The constructor stores the three references exactly as passed, and each getter returns
 * one of them.
 */
package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.DataContractOptions;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;

public final class OnValidateControlEvent implements InterviewSessionEvent
{

    // the control in question
    private final InputInterviewControl control;
    /**
     * Kept as the same reference given to the constructor; nothing checks for null, so any of the
     * three getters may return null.
     */
    private final TransactionResult result;
    private final DataContractOptions opts;

    public OnValidateControlEvent( final InputInterviewControl ctrl,
                                   final TransactionResult res,
                                   final DataContractOptions opts )
    {
        control = ctrl;
        result  = res;
        this.opts = opts;
    }


    public InputInterviewControl getControl()
    {
        return control;
    }

    public TransactionResult getResult()
    {
        return result;
    }

    public DataContractOptions getDataContractOptions()
    {
        return opts;
    }


}
