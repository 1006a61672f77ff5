package com.oracle.determinations.server.plugins;

import com.oracle.determinations.util.plugins.events.EventDispatcher;

/**
 * Plugin which specifies configuration values.
 */
public interface DSConfigProvider extends DSPlugin
{

	/**
	 * @return <code>true</code> if request validation is enabled and <code>false</code> otherwise.
	 */
	public boolean isRequestValidating();
	
	/**
	 * @return <code>true</code> if response validation is enabled and <code>false</code> otherwise.
	 */
	public boolean isResponseValidating();
	
	/**
	 * @return The session batch request size limit in MB.
	 */
	public int getBatchRequestMaxMb();
	
	/**
	 * @return The client request size limit in MB.
	 */
	public int getFileAttachMaxMbSingle();
	
	/**
	 * @return The client request session size limit in MB.
	 */
	public int getFileAttachMaxMbTotal();
	
	/**
	 * @return The maximum file name length in characters.
	 */
	public int getFileAttachNameMaxChars();
	
	/**
	 * Gets the CORS white listed domains.  A white-listed domain is one that can access the web service from client-side JavaScript.
	 * @return The white listed domains in format: http://*.one.example:8000|https://*.two.example|http://*.three.example|* or * (wildcard for all)
	 */
	public String getCORSWhitelist();
	
	/**
	 * Gets an new instance of the configuration provider.
	 * @return An instance of the configuration provider.
	 */
	public DSConfigProvider getInstance();
	
	/**
	 * Sets the event dispatcher for this container.
	 * @param dispatcher The event dispatcher.
	 */
	public void setEventDispatcher(EventDispatcher dispatcher);
}
