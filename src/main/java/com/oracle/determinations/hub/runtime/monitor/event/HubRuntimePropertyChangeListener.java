package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told when a runtime property changes.
 */
public interface HubRuntimePropertyChangeListener extends EventListener
{
    void notify( HubRuntimePropertyChangeEvent event );
}
