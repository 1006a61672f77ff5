package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told when the hub's identity management changes.
 */
public interface HubRuntimeIdentityManagerChangeListener extends EventListener
{
    void notify( HubRuntimeIdentityManagerChangeEvent event );
}
