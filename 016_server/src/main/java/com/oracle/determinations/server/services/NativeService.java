package com.oracle.determinations.server.services;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;

import java.util.List;

/**
 * <p>
 * An interface describing a native service that can be accessed
 * through the Oracle Determinations Server.
 * </p>
 *
 */
public interface NativeService extends DSServicePlugin {
	/**
	 * Gets the rulebase that the service can access.
	 * 
	 * @return The rulebase that the service can access.
	 */
	public InterviewRulebase getRulebase();
	
	/**
	 * Gets the context that holds the configuration that the
	 * service will use.
	 * 
	 * @return The context that holds the configuration that the service will use.
	 */
	public DSServletContext getContext();
	
	/**
	 * Gets the URN for service's target namespace.
	 * @return The string URN.
	 */
	public String getTargetNamespace();
	
	/**
	 * Gets the namespace prefix used by this service.
	 * 
	 * @return The namespace prefix.
	 */
	public String getNamspacePrefix();
	
	/**
	 * Gets the named action for this service.
	 * 
	 * @param serviceName The name of the action to fetch.
	 * @return A ServiceAction instance representing the selected operation.
	 */
	public ServiceAction getAction(String serviceName);
	
	/**
	 * Gets all the actions of this service.
	 * 
	 * @return List of ServiceAction instances
	 */
	public List getAllActions();
}
