package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told when the hub's connections change.
 */
public interface HubRuntimeDataServiceChangeListener extends EventListener
{
    void notify( HubRuntimeDataServiceChangeEvent event );
}
