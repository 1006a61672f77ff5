package com.oracle.determinations.server.assess.extensions.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * The base event interface for the Assessment interceptor events.
 */
public interface AssessEvent extends Event
{
	
}
