package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * Session event carrying the session being committed; the final field keeps the reference as
 * passed.
 */
public final class OnCommitEvent implements InterviewSessionEvent
{
    // the session in question
    private final InterviewSession session;


    /**
     * Instantiates a OnCommitEvent
     *
     * @param session    an {@link InterviewSession}
     */
    public OnCommitEvent( final InterviewSession session )
    {
        this.session = session;
    }


    public InterviewSession getSession()
    {
        return session;
    }

}
