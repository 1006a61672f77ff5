package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * <p>
 * Marker interface for interview session level events.
 * </p>
 */
public interface InterviewSessionEvent extends Event
{
}
