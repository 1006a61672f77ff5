/*
 * Event holding one DataServiceMeta fixed at construction; KeyStoreCacheUpdater's listener reloads
 * all private keys on it.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.DataServiceMeta;

public class HubRuntimeSSLPrivateKeyChangeEvent
{
    private final DataServiceMeta dsMeta;

    public HubRuntimeSSLPrivateKeyChangeEvent( DataServiceMeta dsMeta )
    {
        this.dsMeta = dsMeta;
    }

    public DataServiceMeta getDataServiceMeta()
    {
        return dsMeta;
    }

    @Override
    public String toString()
    {
        // A null dsMeta is printed as "null".
        StringBuilder sb = new StringBuilder( "HubRuntimeSSLPrivateKeyChangeEvent { dsMeta = " ).append( dsMeta )
                .append( " }" );
        return sb.toString();
    }
}
