package com.oracle.determinations.hub.storage;

import java.util.Map;

/**
 * DAO for the ampere hub key management.
 */
public interface KeyDAO {

    /**
     * Returns current active Kid.
     *
     * @return current active key
     */
    String getActiveKey();

    /**
     * Returns a Kid of the key
     *
     * @param keyName key name to use for retrieving a Kid
     * @return a key Kid
     */
    String getKey(String keyName);

    /**
     * Sets current active key into the persistent storage.
     *
     * @param keyName  a key name
     * @param keyValue a crypted value
     */
    void setActiveKey(String keyName, String keyValue);

    /**
     * Returns <code>true</code> if there is an active key set.
     *
     * @return <code>true</code> if there is an active key set
     */
    boolean hasActiveKey();

    /**
     * Returns a complete map of keys used to encode sensitive information. The map maps key names to crypted key
     * values.
     *
     * @return map of key names to crypted key values
     */
    Map<String, String> getAllKeys();

    /**
     * Delete key of specified name.
     *
     * @param keyName name of the key to delete
     */
    void deleteKey(String keyName);

    /**
     * Inserts the key of specified name and encoded value into the database.
     *
     * @param keyName name of the key to insert
     * @param encodedValue crypted value of the key to insert
     */
    void updateKey(String keyName, String encodedValue);
}
