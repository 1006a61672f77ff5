package com.oracle.determinations.interview.engine.plugins;

/**
 * Plugins that are Interview Session singleton entities, that is, they are used once per session loaded.
 *
 */
public interface InterviewSessionPlugin extends EnginePlugin
{
	/**
	 * Instantiation fallback.
	 *
	 * @param args Instantiation arguments
	 *
	 * @return Concrete plugin instance
	 */
	public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args);
}
