package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * Parent interface for logical event model events tied to servlet level requests.
 * 
 * 
 */
public interface ServletEvent extends Event {
}
