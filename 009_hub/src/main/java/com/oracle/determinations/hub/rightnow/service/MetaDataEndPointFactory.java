package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.util.xml.XMLObject;

/**
 * The <code>MetaDataEndPointFactory</code> builds the metadata model of a data service.
 *
 */
public interface MetaDataEndPointFactory {

	/**
	 * Fallback metadata request timeout, used when the configured value is zero or negative. It is
	 * passed to the provider unchanged.
	 */
	int DEFAULT_MAX_METADATA_REQ_TIMEOUT = 120;

	/**
	 * Check levels for checkService. At this level the check stops once the liveness request
	 * succeeds, and no metadata is requested.
	 */
	int SERVICE_ALIVE_ONLY = 0;

	/**
	 * In RightNowMetaDataFactory, QUICK requests metadata for the Contact class only. FULL builds
	 * the whole endpoint model and discards it, so it is the slowest check.
	 */
	int SERVICE_ACCESSIBLE_QUICK = 1;
	int SERVICE_ACCESSIBLE_FULL = 2;

	/**
	 * Called to determine if this factory can build a model for the passed in <code>serviceType</code>.
	 *
	 * @param serviceType - the service type to build
	 * @return true if this factory can build the endpoint model type, false if it cannot
	 */
	boolean builds(DataServiceType serviceType);

	/**
	 * Returns an <code>XMLObject</code> built from the passed in service record.
	 *
	 * @param service the <code>DataService</code> for the model to build
	 * @param projectApiVersion the api version for the project being published
	 * @return an <code>XMLObject</code> containing the service configuration and hierarchy of metadata objects present in the system.
	 * @throws DataServiceAccessException if a data service connection cannot be established to build the metadata model
	 */
	XMLObject getEndPointXML(DataService service, String language, String projectApiVersion, String callingOpmVersion) throws DataServiceAccessException;

	/**
	 * Returns a string containing the raw XML metadata response retrieved from the passed in service record.
	 *
	 * @param service the <code>DataService</code> for the model to build
	 * @return a String containing the Web Services metadata API response for the specified service record minus any SOAP delimiters
	 * @throws DataServiceAccessException if a data service connection cannot be established to retrieve the metadata response String
	 */
	String getMetadataResponse(DataService service, String language) throws DataServiceAccessException;

	/**
	 * Returns a boolean to represent whether or not the passed <code>DataService</code> record represents an accessible data service
	 * based on the passed in check type. With <code>SERVICE_ALIVE_ONLY</code> the validation only checks 'liveness'.
	 *
	 * @param service the <code>DataService</code> to test for validity
	 * @param serviceStatus the type of check to run
	 * @return true if service record represents a live service that exposes metadata, false otherwise
	 * @throws HubRuntimeException if a data service connection cannot be established to determine service status
	 * @throws DataServiceAccessException if a data service access error occurs when attempting to populate the connection password
	 */
	boolean checkService(DataService service, int serviceStatus) throws HubRuntimeException, DataServiceAccessException;
}
