package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Told when hub config properties change.
 */
public interface HubRuntimePropertiesChangeListener extends EventListener
{
    void notify( HubRuntimePropertiesChangeEvent event );
}
