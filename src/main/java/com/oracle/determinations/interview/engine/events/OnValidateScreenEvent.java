/*
 * Bundles an interview screen with a TransactionResult and DataContractOptions into one session
 * event. The constructor stores the three references exactly as passed, and each getter returns
 * one of them.
 */
package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.DataContractOptions;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

public final class OnValidateScreenEvent implements InterviewSessionEvent
{

    // the screen in question
    private final InterviewScreen screenInstance;
    /**
     * Kept as the same reference given to the constructor; nothing checks for null, so any of the
     * three getters may return null.
     */
    private final TransactionResult result;
    private final DataContractOptions opts;

    public OnValidateScreenEvent( final InterviewScreen screen,
                                  final TransactionResult res,
                                  final DataContractOptions opts )
    {
        screenInstance = screen;
        result         = res;
        this.opts = opts;
    }


    public InterviewScreen getScreenInstance()
    {
        return screenInstance;
    }

    public TransactionResult getResult()
    {
        return result;
    }


    public DataContractOptions getDataContractOptions() { return opts; }

}
