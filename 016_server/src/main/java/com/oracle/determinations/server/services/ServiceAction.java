package com.oracle.determinations.server.services;

import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.TimeZone;

/**
 * <p>
 * An interface describing a single operation in a NativeService.
 * </p>
 * <p>
 * A ServiceAction is instantiated, and its process method executed,
 * whenever an operation that is provided by the ServiceAction is
 * requested by a client. It is passed the incoming request as an
 * XML node, and returns an XML node that will be appended to the
 * response SOAP body. Exceptions thrown within the process method
 * will be formatted as SOAP faults.
 * </p>
 * 
 */
public interface ServiceAction {
	/**
	 * Gets the name of the service action.
	 * 
	 * @return The name.
	 */
	public String getName();
	
	/**
	 * Gets the SOAP action for the service action.
	 * 
	 * @return The SOAP action.
	 */
	public String getSoapAction();
	
	/**
	 * Gets the language that this service action was performed in.
	 * @return The language that this service action was performed in.
	 */
	public String getLanguage();
	
	/**
	 * Gets the timezone that this service action was performed in.
	 * @return The timezone that this service action was performed in.
	 */
	public TimeZone getTimeZone();
	
	/**
	 * Gets the native service that this service action belongs to.
	 * 
	 * @return The native service that this service action belongs to.
	 */
	public NativeService getParentService();
	
	/**
	 * Performs the operation provided by this service action.
	 * 
	 * @param request The content of the SOAP request, fetched from within the SOAP-ENV:Body node.
	 * @return An XML node representing the response to the incoming SOAP request. This will be inserted
	 *         into the SOAP-ENV:Body node of outgoing SOAP response.
	 */
	public XmlStringWriter process(DSSoapRequest request);
}
