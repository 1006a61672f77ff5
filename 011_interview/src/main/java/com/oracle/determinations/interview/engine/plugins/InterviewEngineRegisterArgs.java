package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Holder of Interview Engine for registered plugin instantiation.
 *
 */
public final class InterviewEngineRegisterArgs implements RegisterArgs
{
	/**
	 * Hidden plugin registrar
	 */
	private InterviewEngine engine = null;

	/**
	 * Constructor.
	 *
	 * @param engine Engine being registered with
	 */
	public InterviewEngineRegisterArgs(InterviewEngine engine)
	{
		// The engine is kept exactly as passed, with no null check, and getEngine always returns
		// that same reference.
		this.engine = engine;
	}

	/**
	 * Getter for engine.
	 *
	 * @return engine
	 */
	public InterviewEngine getEngine()
	{
		return this.engine;
	}
}
