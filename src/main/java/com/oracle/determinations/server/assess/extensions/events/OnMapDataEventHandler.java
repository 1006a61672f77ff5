package com.oracle.determinations.server.assess.extensions.events;

/**
 * This interface defines the functionality of an event handler for the event raised while the data is being mapped.
 */
public interface OnMapDataEventHandler extends AssessEventHandler
{
	/**
	 * Receives the map-data event; sender is the object that raised it.
	 */
	public void handleEvent(Object sender, OnMapDataEvent event);
}
