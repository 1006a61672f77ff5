package com.oracle.determinations.interview.engine.plugins;

/**
 * Plugins that are Interview Engine singleton entities, that is, they are used and loaded once per engine.
 *
 */
public interface InterviewEnginePlugin extends EnginePlugin
{
	/**
	 * Instantiation fallback.
	 *
	 * @param args Instantiation arguments
	 *
	 * @return Concrete plugin instance
	 */
	public InterviewEnginePlugin getInstance(InterviewEngineRegisterArgs args);
}
