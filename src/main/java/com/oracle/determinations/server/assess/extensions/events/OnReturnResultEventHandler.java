package com.oracle.determinations.server.assess.extensions.events;

/**
 * This interface defines the functionality of an event handler for the event raised while the results are being returned.
 */
public interface OnReturnResultEventHandler extends AssessEventHandler
{
	/**
	 * @param sender The object that raised the event.
	 * @param event The event object.
	 */
	public void handleEvent(Object sender, OnReturnResultEvent event);
}
