/*
 * Wraps an InterviewRulebase together with the connector mapping that its mapping file describes.
 * The constructor reads the endpoint-type attribute of the mapping file's opa-connector-mapping
 * root element and stores it as the connector type. It then imports a mapping with the matching
 * reader. All fields are final and are only read by the getters afterwards.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;

public final class MobileDeployment {
	public static final String RIGHTNOW_ENDPOINT_TYPE = "RightNow";
	public static final String WEB_SERVICE_ENDPOINT_TYPE = "WebService";
	public static final String METADATA_ONLY_SERVICE_ENDPOINT_TYPE = "MetadataOnlyService";
	
	private final InterviewRulebase rb;
	private final String connectorType;
	private final Object mapping;
	private final String scApiVersion;
	
	public MobileDeployment(final InterviewRulebase rb, 
			RuntimeConfigurationProvider configurationProvider) throws HubRuntimeException{
		this.rb = rb;
		
        final InputStream mappingStream = rb.getMappingFile();
        
        // dsType stays null when the rulebase has no mapping file; the try/finally closes the
        // walker even if reading fails.
        String dsType = null;
        
        if (mappingStream != null)
        {
            XMLWalker xr = new XMLWalker(mappingStream);
            
            try {
                xr.enterRequiredElement("opa-connector-mapping");
                dsType = xr.getAttribute("endpoint-type");
            } finally {
                xr.close();
            }
        }
        
        connectorType = dsType;
        
        // A null type and the metadata-only type both leave mapping and scApiVersion null; any
        // type not listed here throws IllegalArgumentException.
        if(dsType == null || dsType.equals(METADATA_ONLY_SERVICE_ENDPOINT_TYPE)) {
        	//no mapping for metadata only service
        	mapping = null;
        	scApiVersion = null;
        } else if(dsType.equals(RIGHTNOW_ENDPOINT_TYPE)) {
        	// get integration config
   		 	final String minimumApiVersion = configurationProvider.getRuntimeConfiguration().getOSvCConnectAPIVersion();
   		 	// For RIGHTNOW_ENDPOINT_TYPE, the API version is picked from the configured minimum
   		 	// and the rulebase, and the mapping is imported for that version.
   		 	scApiVersion = MappingReader.getApiVersionToUse(minimumApiVersion, rb);
        	// A fresh mapping stream is requested here because the walker has already read the
        	// first one.
        	mapping = MappingReader.importMapping(rb.getMappingFile(), rb.getRulebase(), scApiVersion);
        } else if(dsType.equals(WEB_SERVICE_ENDPOINT_TYPE)) {
        	// The web service reader is given WEB_SERVICE_ENDPOINT_TYPE as its only endpoint type,
        	// and no API version is kept.
        	mapping = com.oracle.determinations.connector.core.webservice.mapping.MappingReader.importMapping(rb.getMappingFile(), rb.getRulebase(), new String[]{ WEB_SERVICE_ENDPOINT_TYPE });
        	scApiVersion = null;
        } else {
        	//Unknown endpoint type, throw exception
        	throw new IllegalArgumentException("Unknown endpoint type: " + dsType);
        }
		
	}
	
	public InterviewRulebase getRulebase()
	{
		return rb;
	}
	
	public String getConnectorType()
	{
		return connectorType;
	}

	/**
	 * Each of these checks returns false when there is no mapping file, because connectorType is
	 * then null.
	 */
	public boolean isConnectorServiceCloud()
	{
		return connectorType != null && RIGHTNOW_ENDPOINT_TYPE.equals(connectorType);
	}
	
	public boolean isConnectorWebService()
	{
		return connectorType != null && WEB_SERVICE_ENDPOINT_TYPE.equals(connectorType);
	}
	
	public boolean isConnectorMetaDataOnly()
	{
		return connectorType != null && METADATA_ONLY_SERVICE_ENDPOINT_TYPE.equals(connectorType);
	}
	
	/**
	 * Returned as Object because the two readers produce different mapping types, so callers
	 * choose the cast from the connector type; null for metadata-only or no mapping.
	 */
	public Object getMapping()
	{
		return mapping;
	}
	
	public String getName() {
		return rb.getName();
	}

	public String getScApiVersion() {
		return scApiVersion;
	}

}
