package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Registration arguments for the InterviewSession event type.
 *
 */
public final class InterviewSessionRegisterArgs implements RegisterArgs
{
	private final InterviewSession session;
	
	/**
	 * Holds the session handed to InterviewSessionPlugin.getInstance. The reference is stored
	 * unchecked and is never reassigned.
	 */
	public InterviewSessionRegisterArgs(InterviewSession session)
	{
		this.session = session;
	}
	
	/**
	 * Get the session that triggered this event.
	 * @return the session that triggered this event.
	 */
	public InterviewSession getSession()
	{
		return this.session;
	}
}
