/*
 * Builds endpoint metadata for integration data services without contacting them. A fixed stub
 * carries the service's name and type and the calling version, plus a single table whose name and
 * type are both Integration. Subclasses supply the service-type match and the access check.
 */
package com.oracle.determinations.hub.integration;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.rightnow.MetaDataEndPoint;
import com.oracle.determinations.hub.rightnow.MetaDataTable;
import com.oracle.determinations.hub.rightnow.service.MetaDataEndPointFactory;
import com.oracle.determinations.util.xml.XMLObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The base MetaDataFactory for integration services.
 * As these services do not have metadata APIs, we will construct
 * metadata as we need it.
 *
 */
public abstract class GenericIntegrationProtocolMetaDataFactory implements MetaDataEndPointFactory {

private static final Logger LOGGER = LogManager.getLogger(GenericIntegrationProtocolMetaDataFactory.class);

	private static final String DEFAULT_TABLE_NAME = "Integration";
	private static final String DEFAULT_TABLE_TYPE = "Integration";

	public GenericIntegrationProtocolMetaDataFactory() {}
	
	 @Override
	public XMLObject getEndPointXML(DataService service, String language, String apiVersion,
			                        String callingOpmVersion)
			 throws DataServiceAccessException {

			// The language and apiVersion arguments do not affect the result, so every call for
			// the same service and calling version yields the same structure.
			MetaDataEndPoint endpoint = null;

			LOGGER.debug("Building endpoint metadata stub");
			endpoint = new MetaDataEndPoint(service.getName(),
											service.getType(),
											callingOpmVersion,
											false,
											null);

			// The one table is built fresh on each call and attached to the endpoint before the
			// endpoint is returned.
			MetaDataTable table = new MetaDataTable(DEFAULT_TABLE_NAME, 0);

			table.setTypeName(DEFAULT_TABLE_TYPE);
			endpoint.addTable(table);
			return endpoint;

	 }

}
