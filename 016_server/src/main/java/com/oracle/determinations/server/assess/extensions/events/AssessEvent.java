package com.oracle.determinations.server.assess.extensions.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * An event which will be fired on by the assess manager.
 * 
 */
public interface AssessEvent extends Event {

}
