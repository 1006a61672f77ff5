/*
 * Marker type grouping the servlet platform's events under the generic Event type.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.util.plugins.events.Event;

public interface ServletEvent extends Event {

}
