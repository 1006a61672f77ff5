/*
 * Names the affected data service through a DataServiceMeta, the type the connection-change event
 * uses, but carries no change code, so the kind of certificate change cannot be read from the
 * event.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.DataServiceMeta;

/**
 * The trusted certificates changed.
 */
public class HubRuntimeSSLCertificateChangeEvent
{
    private final DataServiceMeta dataServiceMeta;

    public HubRuntimeSSLCertificateChangeEvent(DataServiceMeta dataServiceMeta)
    {
        this.dataServiceMeta = dataServiceMeta;
    }

    public DataServiceMeta getDataServiceMeta()
    {
        return dataServiceMeta;
    }

    @Override
    public String toString()
    {
        return "HubRuntimeSSLCertificateChangeEvent { " + "dataServiceMeta = " + dataServiceMeta + " }";
    }
}
