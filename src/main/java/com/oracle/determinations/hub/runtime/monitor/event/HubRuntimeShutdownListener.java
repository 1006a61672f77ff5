package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told before the runtime monitor stops.
 */
public interface HubRuntimeShutdownListener extends EventListener
{
    void shutdown();
}
