package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * <p>
 * Marker interface for Interview Engine level events.
 * </p>
 *
 */
public interface InterviewEngineEvent extends Event
{
}
