package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.DSWsdl;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.ServiceResponse;
import com.oracle.determinations.util.plugins.DestroyablePlugin;

/**
 * Web Service plug-in.
 */
public interface DSServicePlugin extends DSPlugin, DestroyablePlugin
{
	/**
	 * @return A new instance of a Determinations service.
	 */
	public DSServicePlugin getInstance(DSServicePluginInitArgs initArgs);
	
	/**
	 * @return The path that is appended to base URI to obtain the URI of the service.
	 */
	public String getEndpoint();
	
	/**
	 * @return The WSDL definition for the service
	 */
	public DSWsdl getWsdl();
	
	/**
	 * Processes a service request.
	 * @param servletContext The servlet context.
	 * @param serviceRequest The service request.
	 * @return The service response.
	 */
	public ServiceResponse processRequest(DSServletContext servletContext, ServiceRequest serviceRequest);
	
	/**
	 * @return The service name.
	 */
	public String getName();

	/** 
	 * Called just before the plug-in is destroyed.  Disposed of any resources held appropriately.
	 */
	@Override
	public void destroy();
}
