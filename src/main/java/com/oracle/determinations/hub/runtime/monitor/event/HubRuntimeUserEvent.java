/*
 * Stateless marker for HubRuntimeUserListener.notify; it names no user, only that a change
 * occurred.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

/**
 * Users or their passwords changed.
 */
public class HubRuntimeUserEvent
{

    public HubRuntimeUserEvent()
    {
    }

    @Override
    public String toString()
    {
        return "HubRuntimeUserEvent { " + " }";
    }
}
