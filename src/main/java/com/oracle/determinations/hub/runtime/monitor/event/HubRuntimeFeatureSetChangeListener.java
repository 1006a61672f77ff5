package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told when the hub's feature set changes.
 */
public interface HubRuntimeFeatureSetChangeListener extends EventListener
{
    void notify( HubRuntimeFeatureSetChangeEvent event );
}
