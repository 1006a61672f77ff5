package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * Session event carrying the session being rolled back; the final field keeps the reference as
 * passed, unchecked for null.
 */
public final class OnRollbackEvent implements InterviewSessionEvent
{
    // the session in question
    private final InterviewSession session;

    /**
     * Instantiates a OnRollbackEvent
     *
     *  @param session    an {@link InterviewSession}
     */

    public OnRollbackEvent( final InterviewSession session )
    {
        this.session = session;
    }


    public InterviewSession getSession()
    {
        return session;
    }

}
