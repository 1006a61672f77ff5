package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.DSWsdl;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.ServiceResponse;

/** 
 * <p>
 * A plug-in to the Oracle Determinations Server that provides a 
 * SOAP service endpoint.
 * </p>
 * 
 */
public interface DSServicePlugin extends DSPlugin {
	/**
	 * Creates a new instance of the plug-in.
	 * @param ia A DSServicePluginInitArgs object containing details about the
	 * current ddt-rulebase and servlet.
	 * @return A new instance of the plug-in.
	 */
	public DSServicePlugin getInstance(DSServicePluginInitArgs ia);
	
	/**
	 * Returns the endpoint that the plug-in responds to.
	 * 
	 * @return The endpoint.
	 */
	public String getEndpoint();
	
	/**
	 * Get a template describing the parts of the SOAP service handled by this plug-in.
	 * 
	 * @return A template describing the SOAP service
	 */
	public DSWsdl getWsdl();
	
	/**
	 * Passes a SOAP request to the plug-in. The plug-in should respond to the request
	 * with a SOAP response.
	 * 
	 * @param serverCtx The current servlet context.
	 * @param request A ServiceRequest object representing the incoming SOAP request.
	 * @return A ServiceResponse object representing the SOAP response.
	 */
	public ServiceResponse processRequest(DSServletContext serverCtx, ServiceRequest request);
	
	/**
	 * Gets the name of the plug-in.
	 * 
	 * @return The plugin name.
	 */
	public String getName();
	
	/**
	 * Destroys the plug-in. Called when the plugin is no longer required.
	 */
	public void destroy();
}
