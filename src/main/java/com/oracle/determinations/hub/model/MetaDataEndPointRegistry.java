package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.integration.IntegrationCloudMetadataFactory;
import com.oracle.determinations.hub.integration.WebServiceIntegrationMetadataFactory;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.rightnow.service.MetaDataEndPointFactory;
import com.oracle.determinations.hub.rightnow.service.RightNowMetaDataFactory;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.SOAPHttpContext;
import com.oracle.determinations.hub.webservice.MetaDataOnlyMetaDataFactory;
import com.oracle.determinations.hub.webservice.WebServiceMetaDataFactory;
import com.oracle.determinations.util.xml.XMLObject;

/**
 *
 * The registry of metadata end point factories for data services that provide metadata.
 *
 * If more than one factory builds the same type, the first one that we find is used.
 *
 */
public final class MetaDataEndPointRegistry
{
    /**
     * Singleton end point registry
     */
    public static final MetaDataEndPointRegistry INSTANCE = new MetaDataEndPointRegistry();

    /**
     * Order matters. getFactory returns the first factory whose builds() accepts the type, so an
     * earlier entry takes precedence over a later one for the same type.
     */
    private final MetaDataEndPointFactory[] factories;

    /**
     * Create the factories that can create metadata end points
     */
    private MetaDataEndPointRegistry()
    {
    	// One HTTP context is shared by the first two factories, which take it in their
    	// constructors.
    	SOAPContext ctx = SOAPHttpContext.createHttpContext();
        this.factories = new MetaDataEndPointFactory[]{new RightNowMetaDataFactory(ctx), new WebServiceMetaDataFactory(ctx), new MetaDataOnlyMetaDataFactory(), new WebServiceIntegrationMetadataFactory(), new IntegrationCloudMetadataFactory()};
    }

    /**
     * @return the end point registry
     */
    public final static MetaDataEndPointRegistry getInstance()
    {
        return INSTANCE;
    }

    /**
     * get the metadata factory for a given data service
     * @param service the data service
     * @return  the factory, if a factory is registered for the data service.
     * @throws HubRuntimeException if no factory builds the data service type
     */
    public MetaDataEndPointFactory getFactory(DataService service) throws HubRuntimeException
    {
        // Scans in registry order. An unknown type throws an exception and never returns null.
        DataServiceType type = service.getType();
        for(MetaDataEndPointFactory f : factories) {
            if(f.builds(type)) {
                return f;
            }
        }

        throw new HubRuntimeException("Could not get factory for type " + type);
    }

    /**
     * Get the end point definition for a data service
     * @param service the data service
     * @param language the language
     * @param apiVersion the API version
     * @param callingOpmVersion the version of the calling OPM
     * @return the descriptor for a metadata end point
     * @throws HubRuntimeException
     * @throws DataServiceAccessException
     */
    public  XMLObject getEndPointXML(DataService service, String language, String apiVersion, String callingOpmVersion ) throws HubRuntimeException,
                                                                                                                                     DataServiceAccessException
    {


        // Throws HubRuntimeException when no factory builds the service type.
        // MetaDataEndPointCollection.getXMLEndPoints logs it and skips that service.
        // getXMLEndPoint lets it propagate.
        return getFactory(service).getEndPointXML(service, language, apiVersion, callingOpmVersion);
    }

    /**
     * @param dataService
     *            dataservice
     * @return true if the metadata service has been reached, otherwise false
     * @throws DataServiceAccessException
     * @throws HubRuntimeException
     */
    public boolean confirmAccessible( DataService dataService, ConnectionStatusLogWriter statusLogWriter ) throws HubRuntimeException,
                                                                                                                  DataServiceAccessException
    {


       // The factory is chosen by service type. An unknown type throws before checkService is
       // called.
       return getFactory(dataService).checkService(dataService, statusLogWriter, MetaDataEndPointFactory.SERVICE_ACCESSIBLE_QUICK);
    }
}
