package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.json.JSONObject;

/**
 * Interface defined for a Runtime Configuration service that retrieves configuration information from the
 * Hub configuration repository.
 */
public interface RuntimeConfigurationService
{
    /**
     * Push all available configuration updates.
     */
    void pushAll();

    /**
     * Push specific Deployment updates.
     *
     * @throws HubStorageException if an internal storage access error occurs
     */
    void pushUpdatedDeployments() throws HubStorageException;

    /**
     * Push specific Configuration updates.
     *
     * @throws HubStorageException if an internal storage access error occurs
     */
    void pushUpdatedConfiguration() throws HubStorageException;

    /**
     * Push specific Data Source updates.
     *
     * @throws HubStorageException if an internal storage access error occurs
     */
    void pushUpdatedDataServices() throws HubStorageException;

    /**
     * Push specific Keystore updates.
     *
     * @throws HubStorageException if an internal storage access error occurs
     */
    void pushUpdatedKeystores() throws HubStorageException;

    /**
     * Push specific Certificate updates.
     *
     * @throws HubStorageException if an internal storage access error occurs
     */
    void pushUpdatedCertificates() throws HubStorageException;

    /**
     * Push specific User and Group updates.
     */
    void pushUpdatedUsers();

    /**
     * Return a versioned JSON object with key configuration values.
     *
     * @return JSON object
     */
    JSONObject getConfigV1(String hostName, JSONObject reqProps, boolean logFailure, int updateCount);

    /**
     * Return current ACS configuration data.
     *
     * @return ACS configuration data
     */
    RuntimeACSConfiguration getACSConfiguration();
}
