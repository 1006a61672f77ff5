package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.util.plugins.DestroyablePlugin;

/**
 * Web service interceptor plugin interface.  Allows a custom interceptor to check a request before it is serviced.  If the implementation 
 * can process the request it shall return the appropriate service plugin, otherwise it shall return <code>null</code>.
 */
public interface DSServiceInterceptor extends DSPlugin, DestroyablePlugin {

	/**
	 * Creates a new instance of an instance of the plugin.
	 * @param registerArgs A set of registration arguemnts that are specific for service interceptor plugins which the implementation of this interface needs in order to run.
	 * @return A new instance of this plugin.
	 */
	public DSServiceInterceptor getInstance(ServletContextRegisterArgs registerArgs);
	
	/**
	 * Called before every service request to determine if a Determinations service plug-in should be
	 * used for the requested service.
	 * @param pathInfo The path info that is used to determine which service is required.  
	 * @param request The service request object created by Determinations.
	 * @return A Determinations service plug-in.
	 */
	public DSServicePlugin getDSService(String pathInfo, ServiceRequest request);

	/** 
	 * Called just before the plug-in is destroyed.  Disposed of any resources held appropriately.
	 */
	@Override
	public void destroy();
}
