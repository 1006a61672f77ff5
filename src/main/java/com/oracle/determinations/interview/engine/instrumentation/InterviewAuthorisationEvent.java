/*
 * Instrumentation event carrying an authorisation identifier, exposed through getAuthId.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public interface InterviewAuthorisationEvent extends InstrumentationEvent
{
	public String getAuthId();
}
