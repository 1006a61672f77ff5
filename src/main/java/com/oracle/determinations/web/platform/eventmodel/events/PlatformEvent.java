package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * Parent interface for logical event model events within the platform.
 * 
 * 
 */
public interface PlatformEvent extends Event {
}
