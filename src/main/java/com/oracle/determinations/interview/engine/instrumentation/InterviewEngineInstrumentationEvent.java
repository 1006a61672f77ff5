package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * Marker interface for instrumentation events occurring specifically in the DCI.
 */
public interface InterviewEngineInstrumentationEvent extends InstrumentationEvent
{

}
