package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told when users or their passwords change.
 */
public interface HubRuntimeUserListener extends EventListener
{
    void notify( HubRuntimeUserEvent event );
}
