package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.rightnow.service.MetaDataEndPointFactory;
import com.oracle.determinations.hub.rightnow.service.RightNowMetaDataFactory;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.SOAPHttpContext;
import com.oracle.determinations.hub.webservice.MetaDataOnlyMetaDataFactory;
import com.oracle.determinations.hub.webservice.WebServiceMetaDataFactory;
import com.oracle.determinations.util.xml.XMLObject;

/**
 * Singleton registry of metadata endpoint factories
 */
public final class MetaDataEndPointRegistry {
	
	/** Singleton instance of the registry */
	public static final MetaDataEndPointRegistry INSTANCE = new MetaDataEndPointRegistry();
	
	/** MetaDataEndPointFactory factories */
	private final MetaDataEndPointFactory[] factories;
	
	/**
	 * Privately constructing singleton
	 */
	private MetaDataEndPointRegistry() {
		SOAPContext ctx = SOAPHttpContext.createHttpContext();
		
		// Order matters: getFactory returns the first factory whose builds() accepts the type.
		// Both SOAP-based factories share one HTTP context.
		factories = new MetaDataEndPointFactory[] { 
				new RightNowMetaDataFactory(ctx),
				new WebServiceMetaDataFactory(ctx),
				new MetaDataOnlyMetaDataFactory() };
	}
	
	/**
	 * @return Singleton instance of data endpoint registry
	 */
	public static final MetaDataEndPointRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Fetches a MetaDataEndPointFactory from a DataService
	 * @param service DataService to process
	 * @return MetaDataEndPointFactory for the DataService
	 * @throws HubRuntimeException for the data service type being invalid
	 */
	public MetaDataEndPointFactory getFactory(DataService service) throws HubRuntimeException {
		DataServiceType type = service.getType();
		
		for (MetaDataEndPointFactory f : factories) {
			if (f.builds(type)) {
				return f;
			}
		}
		
		// Reached when no factory accepts the type. This is an error, not a null result.
		throw new HubRuntimeException("Could not get factory for type " + type);
	}
	
	/**
	 * Get endpoint xml
	 * @param service DataService to interface
	 * @param language the IETF language tag of users preferred language
	 * @param callingOpmVersion the OpmVersion of the caller
	 * @return XMLObject 
	 * @throws HubRuntimeException for a HubServiceRuntimeException thrown
	 * @throws DataServiceAccessException on error fetching the endpoint
	 */
	public XMLObject getEndPointXML(DataService service, String language, String apiVersion, String callingOpmVersion) throws HubRuntimeException, DataServiceAccessException {
		return getFactory(service).getEndPointXML(service, language, apiVersion, callingOpmVersion);
	}
	
	/**
	 * Get Metadata response
	 * @param service DataService to interface
	 * @param language the IETF language tag of users preferred language
	 * @return String 
	 * @throws HubRuntimeException for a HubServiceRuntimeException thrown
	 * @throws DataServiceAccessException on error fetching the endpoint
	 */
	public String getMetadataResponse(DataService service, String language) throws HubRuntimeException, DataServiceAccessException {
		// This type is rejected before any factory lookup, so it never reaches the factory's
		// getMetadataResponse.
		if(service.isRightNowType()) {
			throw new HubRuntimeException("Retrieval of metadata response is not applicable for type " + service.getType());
		}
		return getFactory(service).getMetadataResponse(service, language);
	}
	
	/**
	 * Checks to see if a data service is accessible
	 * @return true if the data service is accessible, false otherwise
	 * @param service the DataService to check
	 * @throws HubRuntimeException thrown for failure to generate MetaDataEndPoint
	 * @throws DataServiceAccessException thrown for not being able to access the data service
	 */
	public boolean confirmAccessible(DataService service) throws HubRuntimeException, DataServiceAccessException {
		return getFactory(service).checkService(service, 1);
	}
}
