package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Holder of Interview Session for registered plugin instantiation.
 *
 */
public final class InterviewSessionRegisterArgs implements RegisterArgs
{
	/**
	 * Hidden plugin registrar
	 */
	private InterviewSession session;

	/**
	 * Constructor.
	 *
	 * @param session Session being registered with
	 */
	public InterviewSessionRegisterArgs(InterviewSession session)
	{
		// The session is kept exactly as passed, with no null check, and getSession always returns
		// that same reference.
		this.session = session;
	}

	/**
	 * Getter for session.
	 *
	 * @return session
	 */
	public InterviewSession getSession()
	{
		return this.session;
	}
}
