package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * Session event raised with the newly created session; the final field keeps exactly the reference
 * given to the constructor.
 */
public final class OnSessionCreatedEvent implements InterviewSessionEvent
{
    // the session in question
    private final InterviewSession createdSession;


    /**
     * Instantiates a OnSessionCreatedEvent
     *
     * @param createdSession an {@link InterviewSession}
     */
    public OnSessionCreatedEvent( final InterviewSession createdSession )
    {
        this.createdSession = createdSession;
    }


    public InterviewSession getCreatedSession()
    {
        return createdSession;
    }

}
