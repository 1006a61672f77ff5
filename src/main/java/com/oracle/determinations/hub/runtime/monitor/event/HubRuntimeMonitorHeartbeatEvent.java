/*
 * Stateless marker passed to HubRuntimeMonitorHeartbeatListener.notify; all instances are alike,
 * so only its arrival carries meaning.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

/**
 * The monitor completed a refresh cycle.
 */
public class HubRuntimeMonitorHeartbeatEvent
{

    public HubRuntimeMonitorHeartbeatEvent()
    {
    }

    @Override
    public String toString()
    {
        return "HubRuntimeMonitorHeartbeatEvent { " + " }";
    }
}
