package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told after each refresh cycle of the monitor.
 */
public interface HubRuntimeMonitorHeartbeatListener extends EventListener
{
    void notify( HubRuntimeMonitorHeartbeatEvent event );
}
