package com.oracle.determinations.hub.storage;

/**
 * Naming of the hub's storage.
 */
public final class StorageUtil {

    private static final String MYSQL_DATABASE_PREFIX = "opa_hub_";

    private StorageUtil() {
    }

    /**
     * The MySQL database (schema) that holds a deployment's hub: "opa_hub_" and the normalised
     * deployment name (letters, digits and underscores).
     */
    public static String getMySQLDeploymentDatabase(String deployName) {
        return MYSQL_DATABASE_PREFIX + deployName;
    }
}
