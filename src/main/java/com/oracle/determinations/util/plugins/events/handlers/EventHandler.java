package com.oracle.determinations.util.plugins.events.handlers;

/**
 * Marker for event handlers. Each handler interface declares a method
 * <code>handleEvent(Object source, SomeEvent event)</code> for the event it handles; the
 * {@link com.oracle.determinations.util.plugins.events.EventDispatcher} calls it.
 */
public interface EventHandler
{
}
