package com.oracle.determinations.server.assess.extensions.events;

/**
 * This interface defines the functionality of an event handler for the event raised after think.
 */
public interface OnAfterThinkEventHandler extends AssessEventHandler
{
	/**
	 * Receives the after-think event; sender is the object that raised it.
	 */
	public void handleEvent(Object sender, OnAfterThinkEvent event);
}
