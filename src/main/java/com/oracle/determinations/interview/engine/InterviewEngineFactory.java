/*
 * Creates an InterviewEngine from the given configuration, then logs an
 * InterviewEngineCreatedEvent for it through the instrumentation utilities before returning it.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.instrumentation.InterviewEngineCreatedEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

/**
 * Functionality for generating InterviewEngine instances.
 */
public final class InterviewEngineFactory
{
	private InterviewEngineFactory() {}

	public static InterviewEngine createInstance(EngineConfiguration config)
	{
		InterviewEngine engine = new InterviewEngine(config);

		InterviewEngineCreatedEvent event = new InterviewEngineCreatedEvent(engine);
		// This is reached only when construction succeeds, so a failed engine is never logged.
		InstrumentationUtils.log(engine, event);

		return engine;
	}

}
