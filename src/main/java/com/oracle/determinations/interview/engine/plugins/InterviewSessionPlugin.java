package com.oracle.determinations.interview.engine.plugins;

/**
 * Interview session plugin.
 *
 */
public interface InterviewSessionPlugin extends EnginePlugin {
	
	/**
	 * Creates an instance of this plugin.
	 * @param iSession The registration arguments holding the interview session
	 * @return A plugin instance
	 */
	public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs iSession);
}
