package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * Event raised when an {@link com.oracle.determinations.interview.engine.InterviewSession} is being destroyed.
 *
 */
public class InterviewSessionDestroyedEvent implements InterviewSessionInstrumentationEvent
{
	private final InterviewSession session;
	
	/**
	 * The session is stored exactly as given, with no null check. getSession returns this same
	 * reference.
	 */
	public InterviewSessionDestroyedEvent(InterviewSession session)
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
