package com.oracle.determinations.util.feature;

/**
 * Central class for holding values for feature flags only.
 */
public class FeatureFlags {

    /**
     * Read from the ODS_HUB_LOGIN environment variable.
     */
    public static boolean ODS_HUB_LOGIN = Boolean.parseBoolean(System.getenv("ODS_HUB_LOGIN"));
    /**
     * Read from the OPA_HUB_SESSIONLESS environment variable.
     */
    public static boolean OPA_HUB_SESSIONLESS = Boolean.parseBoolean(System.getenv("OPA_HUB_SESSIONLESS"));
    /**
     * Set when running on a Kubernetes cluster
     */
    public static boolean KUBERNETES = false;
}
