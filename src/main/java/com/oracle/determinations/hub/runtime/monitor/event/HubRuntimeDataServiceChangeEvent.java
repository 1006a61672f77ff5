/*
 * Passes one data service's metadata and an integer change code to
 * HubRuntimeDataServiceChangeListener.notify; both fields are final, set once in the constructor
 * and only read afterwards.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.DataServiceMeta;

/**
 * Connections changed: eventType 1 added, 2 removed, 3 updated.
 */
public class HubRuntimeDataServiceChangeEvent
{
    private final DataServiceMeta dataServiceMeta;
    /**
     * Stored exactly as passed in, with no range check, so a value outside the documented codes
     * reaches listeners unchanged.
     */
    private final int eventType;

    public HubRuntimeDataServiceChangeEvent(DataServiceMeta dataServiceMeta, int eventType)
    {
        this.dataServiceMeta = dataServiceMeta;
        this.eventType = eventType;
    }

    public DataServiceMeta getDataServiceMeta()
    {
        return dataServiceMeta;
    }

    public int getEventType()
    {
        return eventType;
    }

    @Override
    public String toString()
    {
        return "HubRuntimeDataServiceChangeEvent { " + "dataServiceMeta = " + dataServiceMeta + ", " + "eventType = " + eventType + " }";
    }
}
