package com.oracle.determinations.interview.engine.plugins.instrumentation;

import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

/**
 * Interview engine instrumentation plugin for the Interview engine.
 *
 */
public interface InterviewEngineInstrumentationPlugin extends
    InterviewEnginePlugin, InstrumentationPlugin {
    // nothing to do here
}
