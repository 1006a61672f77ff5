/*
 * Recognises generic-provider data services and, for such a service, passes the connection check
 * without doing any further work. The check throws for a null service, returns false for any other
 * type and returns true otherwise.
 */
package com.oracle.determinations.hub.integration;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;

/**
 * Integration metadata factory for generic provider data services.
 *
 */
public class WebServiceIntegrationMetadataFactory
extends GenericIntegrationProtocolMetaDataFactory
{

    public WebServiceIntegrationMetadataFactory()
    {
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.hub.integration.GenericIntegrationProtocolMetaDataFactory#builds(com.oracle.determinations.hub.model.DataServiceType)
     */
    @Override
    public boolean builds(DataServiceType dataServiceType)
    {
        // Reference comparison against the constant, so a null type yields false instead of
        // throwing.
        return DataServiceType.GENERIC_PROVIDER == dataServiceType;
    }

    @Override
    public boolean checkService(DataService dataService, ConnectionStatusLogWriter statusLogWriter, int serviceFlag)
    throws HubRuntimeException, DataServiceAccessException
    {
        // A missing service throws an access exception rather than returning false, so callers can
        // tell a bad argument from an unsupported type.
        if (dataService == null)
            throw new DataServiceAccessException("dataService cannot be null");

        // Services of other types are not handled by this factory, so the check reports false; the
        // status log writer and serviceFlag are not consulted.
        if (builds(dataService.getType()) == false)
            return false;

        return true;
    }

}
