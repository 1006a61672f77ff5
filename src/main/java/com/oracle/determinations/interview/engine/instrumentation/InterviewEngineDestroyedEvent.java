/*
 * Instrumentation event that carries one InterviewEngine. The reference is set once in the
 * constructor, is never checked for null, and getEngine returns it unchanged.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.InterviewEngine;

public class InterviewEngineDestroyedEvent implements InterviewEngineInstrumentationEvent
{
    private final InterviewEngine engine;

    public InterviewEngineDestroyedEvent( final InterviewEngine engine )
    {
        this.engine = engine;
    }

    public InterviewEngine getEngine()
    {
        return engine;
    }
}
