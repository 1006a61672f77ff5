package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * Marker interface for events which are fired from an {@link InterviewEngine} instance.
 */
public interface InterviewEngineEvent extends Event
{

}
