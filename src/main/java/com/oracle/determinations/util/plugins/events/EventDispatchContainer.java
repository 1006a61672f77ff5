package com.oracle.determinations.util.plugins.events;

/**
 * An object that owns an {@link EventDispatcher} through which its events are fired.
 */
public interface EventDispatchContainer
{
	public EventDispatcher getEventDispatcher();
}
