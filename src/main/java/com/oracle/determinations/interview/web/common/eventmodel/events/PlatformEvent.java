package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * Parent interface of the web interview platform's events.
 */
public interface PlatformEvent extends Event
{
}
