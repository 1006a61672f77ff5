package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeConfigurationProvider;

/**
 * A service interface to update the runtime provider with configuration details of the runtime environment
 */
public interface RuntimeConfigurationService {
	/**
	 * updates the configuration and deployments within the provider 
	 * @param provider the provider to update
	 * @throws HubStorageException if an error occurs
	 */
	public void updateRuntimeProviderConfiguration(HubRuntimeConfigurationProvider provider) throws HubStorageException;

	/**
	 * updates the deployment within a provider
	 * @param provider the provider to update
	 * @throws HubStorageException if an error occurs
	 */
	public void updateRuntimeDeployments(HubRuntimeConfigurationProvider provider) throws HubStorageException;
	
	/**
	 * pushes updated deployments
	 * @throws HubStorageException if an error occurs
	 */
	public void pushUpdatedDeployments() throws HubStorageException;
	
	/**
	 * pushes updated configuration
	 * @throws HubStorageException if an error occurs
	 */
	public void pushUpdatedConfiguration() throws HubStorageException;
	
	/**
	 * pushes an updated list of data services
	 * @throws HubStorageException if an error occurs
	 */
	public void pushUpdatedDataServices() throws HubStorageException;

	/**
	 * pushes updated keystores.
	 * @throws HubStorageException if an error occurs
	 */
	public void pushUpdatedKeystores() throws HubStorageException;

	/**
	 * pushes updated certificates.
	 * @throws HubStorageException if an error occurs
	 */
	public void pushUpdatedCertificates() throws HubStorageException;

}
