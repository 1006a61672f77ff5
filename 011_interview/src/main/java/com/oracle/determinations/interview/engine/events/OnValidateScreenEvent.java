/*
 * Bundles a validated screen with its transaction result so session event handlers can read both;
 * the two references are fixed when the event is built and handed back unchanged by the getters.
 */
package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

/**
 * An event fired when an entire screen is validated, carrying the screen
 * and its {@link TransactionResult}.
 */
public final class OnValidateScreenEvent implements InterviewSessionEvent
{
    private final InterviewScreen screenInstance;
    private final TransactionResult result;

    /**
     * Stores both arguments as given, with no null checks, so a null passed here comes back from
     * the matching getter.
     */
    public OnValidateScreenEvent(InterviewScreen screenInstance,
                                 TransactionResult result)
    {
        this.screenInstance = screenInstance;
        this.result = result;
    }

    public InterviewScreen getScreenInstance()
    {
        return this.screenInstance;
    }

    /**
     * Returns the same result object given to the constructor, not a copy.
     */
    public TransactionResult getResult()
    {
        return this.result;
    }
}
