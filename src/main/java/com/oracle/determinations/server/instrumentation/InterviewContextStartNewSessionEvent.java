/*
 * Event raised when a new interview session starts. It holds the interview context given at
 * construction and exposes it to listeners unchanged.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.services.interview.InterviewContext;

public class InterviewContextStartNewSessionEvent implements SessionInstrumentationEvent
{

    private final InterviewContext context;

    public InterviewContextStartNewSessionEvent (InterviewContext context)
    {
        this.context = context;
    }

    public InterviewContext getContext ()
    {
        return context;
    }

}
