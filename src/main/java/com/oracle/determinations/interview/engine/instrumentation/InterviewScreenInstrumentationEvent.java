/*
 * Instrumentation event tied to a single interview screen, which listeners read through
 * getInterviewScreen.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public interface InterviewScreenInstrumentationEvent extends InstrumentationEvent
{
	public InterviewScreen getInterviewScreen();
}
