package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.local.LocalInterviewEngine;

/**
 * The InterviewEngineFactory is the entry point for the creation of the
 * interview engine instance. In general only one engine instance should
 * be created.
 */
public final class InterviewEngineFactory {

	// Instantiation of this class not supported
	private InterviewEngineFactory() {}

	/**
	 * Returns a new instance of the local interview engine
	 * @param config An EngineConfiguration required to construct the engine
	 * @return InterviewEngine
	 */
	public static InterviewEngine createInstance(EngineConfiguration config) {
	        // Each call builds a separate LocalInterviewEngine and nothing is cached here, so the
	        // caller has to keep and reuse the instance it gets.
	        return new LocalInterviewEngine(config);
	}
}
