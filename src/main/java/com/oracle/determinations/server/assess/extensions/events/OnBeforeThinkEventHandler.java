package com.oracle.determinations.server.assess.extensions.events;

/**
 * This interface defines the functionality of an event handler for the event raised before think.
 */
public interface OnBeforeThinkEventHandler extends AssessEventHandler
{
	/**
	 * Receives the before-think event; sender is the object that raised it.
	 */
	public void handleEvent(Object sender, OnBeforeThinkEvent event);
}
