package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * Interview Session level event for instrumentation.
 *
 */
public interface InterviewSessionInstrumentationEvent extends InstrumentationEvent {

}
