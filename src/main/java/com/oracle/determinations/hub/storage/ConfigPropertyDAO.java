package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ConfigurationProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;

import java.util.Map;
import java.util.Set;

/**
 * Data access contract for ampere configuration properties.
 */
public interface ConfigPropertyDAO {

    /**
     * Persists the property into the persistent storage.
     *
     * @param properties a set of properties to update
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateProperties(Set<Property> properties) throws HubStorageException;

    /**
     * Persists the properties into the persistent storage.
     *
     * @param properties properties to update
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateProperties(Property... properties) throws HubStorageException;

    /**
     * Returns all configuration properties.
     *
     * @return a set of properties
     */
    public ConfigurationProperties getAllConfigurationProperties();

    /**
     * Returns a map of properties given by their names.
     *
     * @param names ampere configuration property names
     * @return a map of properties
     * @throws HubStorageException any error preventing proper execution
     */
    public Map<String, Property> getPropertySet(String... names) throws HubStorageException;

    /**
     * Returns a map of properties given their names.
     *
     * @param names      ampere configuration property names
     * @param publicOnly should be only public properties taken into account
     * @return a map of properties
     * @throws HubStorageException any error preventing proper execution
     */
    public Map<String, Property> getPropertySet(String[] names, boolean publicOnly) throws HubStorageException;

    /**
     * Returns a property given its name.
     *
     * @param name       a name of the property
     * @param publicOnly should be only public properties taken into account
     * @return a property or <code>null</code> if no such exists
     * @throws HubStorageException any error preventing proper execution
     */
    public Property getProperty(String name, boolean publicOnly) throws HubStorageException;

    /**
     * Inserts the string property into the persistent storage. If there is a property with specified name
     * already, does not insert the property.
     *
     * @param name       a name of the property
     * @param value      a value to store
     * @param secureMode should be this property secured
     * @throws HubStorageException any error preventing proper execution
     */
    public void insertStringProperty(String name, String value, boolean secureMode) throws HubStorageException;

    /**
     * Inserts the integer property into the persistent storage. If there is a property with specified name
     * already, does not insert the property.
     *
     * @param name       a name of the property
     * @param value      a value to store
     * @param secureMode should be this property secured
     * @throws HubStorageException any error preventing proper execution
     */
    public void insertIntProperty(String name, Integer value, boolean secureMode) throws HubStorageException;

    /**
     * Returns public configuration properties.
     *
     * @return a set of public properties or an empty set if none exists
     * @throws HubStorageException any error preventing proper execution
     */
    public Map<String, Property> getPublicProperties() throws HubStorageException;

    /**
     * Returns a public configuration property by its name.
     *
     * @return a property or <code>null</code> if no such exists
     * @throws HubStorageException any error preventing proper execution
     */
    public Property getPublicProperty(String name) throws HubStorageException;

    /**
     * Returns a current hub db version.
     *
     * @return a hub db version
     * @throws HubStorageException any error preventing proper execution
     */
    public String getHubSchemaVersion() throws HubStorageException;

    /**
     * Returns a current hub feature set properties.
     *
     * @return a hub feature set properties or <code>null</code> if the property does not exist yet
     */
    public HubFeatureSet getHubFeatureSet() throws HubStorageException;

    /**
     * Updates a hub schema version in persistent storage to current version.
     *
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateHubSchemaVersionToCurrent() throws HubStorageException;
}
