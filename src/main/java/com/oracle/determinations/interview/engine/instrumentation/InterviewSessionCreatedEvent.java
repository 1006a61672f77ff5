package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * Event raised when a new {@link com.oracle.determinations.interview.engine.InterviewSession} is created.
 *
 */
public class InterviewSessionCreatedEvent implements InterviewSessionInstrumentationEvent
{
	private final InterviewSession session;
	
	/**
	 * The session is stored exactly as given, with no null check. getSession returns this same
	 * reference.
	 */
	public InterviewSessionCreatedEvent(InterviewSession session)
	{
		this.session = session;
	}

	/**
	 * Get the session associated with this event.
	 * @return The session associated with this event
	 */
	public InterviewSession getSession()
	{
		return this.session;
	}
}
