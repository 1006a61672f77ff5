package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.util.EndpointMap;

import java.util.List;

/**
 * HUB policy model service definition, with optional caching of the retrieved deployments.
 */
public interface PolicyModelService {
	/** runtime constant to indicate that any runtime will do, rather than the interview/designer runtime or the web service runtime */
	public static final int RUNTIME_ANY = 0;
	/** runtime constant to indicate that one can only use the interview/designer runtime */
	public static final int RUNTIME_INTERVIEW = 1;
	/** runtime constant to indicate that one can only use the web service runtime */
	public static final int RUNTIME_WEB_SERVICE = 2;

	/**
	 * retrieve a deployment by its project name, returning it's name/version key and deployment data stream
	 * @param projectName the name of the project for the compiled deployment
	 * @param runtimeType which kind of runtime is being used for, so the appropriate deployment can be fetched
	 * @param enableCache <code>true</code> to enable caching, <code>false</code> otherwise
	 * @return the object representation with the key and data, <code>null</code> if not found
	 * @throws HubRuntimeException if an error occurs
	 */
	public RulebaseData getDeployedInterviewByProjectName(final String projectName, 
			final int runtimeType, boolean enableCache) throws HubRuntimeException;
	
	/**
	 * retrieve a deployment by its project name and version, returning it's name/version key and rulebase data stream
	 * @param projectName the name of the project for the compiled deployment
	 * @param version the version to use
	 * @param runtimeType which kind of runtime is being used for, so the appropriate deployment can be fetched
	 * @param enableCache <code>true</code> to enable caching, <code>false</code> otherwise
	 * @return the object representation with the key and data, <code>null</code> if not found
	 * @throws HubRuntimeException if an error occurs
	 */
	public RulebaseData getDeployableInterviewByProjectNameVersion(final String projectName, 
			final int version, final int runtimeType, boolean enableCache) throws HubRuntimeException;
	
	/**
	 * retrieve all runtime interviews, i.e. both for the designer and the WebService runtime, depending upon
	 * the runtime type selected
	 * @param runtimeType which kind of runtime is being used for, so the appropriate deployment can be fetched,
	 * or <code>PolicyModelService.RUNTIME_ANY</code> if either is acceptable
	 * @param enableCache <code>true</code> to enable caching, <code>false</code> otherwise
	 * @return the rulebase data objects, one for each ready <b><code>DEPLOYED</code></b> interview
	 * @throws HubRuntimeException if an error occurs
	 */
	public List<RulebaseData> getAllDeployed(final int runtimeType, boolean enableCache) throws HubRuntimeException;
	
	/**
	 * fetch compatibility endpoints
	 * @return the endpoint map
	 * @throws HubRuntimeException if an error occurs
	 */
	public EndpointMap getCompatibilityDeployments() throws HubRuntimeException;
	
	/**
	 * @return <code>true</code> if caching is enabled, <code>false</code> otherwise
	 */
	public boolean isCachingEnabled();
}
