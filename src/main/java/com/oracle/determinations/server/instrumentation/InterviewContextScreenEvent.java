/*
 * Marks screen events as both session events and interview-screen events, so either kind of
 * listener can receive them.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.instrumentation.InterviewScreenInstrumentationEvent;

public interface InterviewContextScreenEvent extends SessionInstrumentationEvent, InterviewScreenInstrumentationEvent
{

}
