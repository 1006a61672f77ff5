package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * Event indicating that an {@link InterviewSession} is about to be closed.
 */
public final class BeforeSessionDestroyedEvent implements InterviewSessionEvent
{
    // the session in question
    private final InterviewSession session;


    /**
     * Instantiates a new BeforeSessionDestroyedEvent.
     *
     * @param sessionToBeDestroyed   the session which is about to be destroyed
     */
    public BeforeSessionDestroyedEvent( final InterviewSession sessionToBeDestroyed )
    {
        // The reference is kept as passed, without a null check, so listeners receive the very
        // session that is about to close.
        session = sessionToBeDestroyed;
    }


    /**
     * Gets the session that is being destroyed.
     *
     * @return   an {@link InterviewSession}
     */
    public InterviewSession getSession()
    {
        return session;
    }

}
