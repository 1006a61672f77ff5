/*
 * Builds memcached key strings by placing a caller's prefix in front of fixed names, with one
 * getter per name and two methods that return whole groups. The names fall into ten change signals
 * and two data entries, and each getter's name sits in one of those groups, so the two group
 * arrays together cover all twelve keys. The class stores nothing, and each call builds new
 * strings from the prefix it is given.
 */
package com.oracle.determinations.hub.storage.memcached;

/**
 * The memcached keys the hub and the runtimes share, each under a site's key prefix. Signal keys
 * hold the time of the last change of their kind, under the names HubRuntimeMonitor reads; data
 * keys hold shared values.
 */
public final class MemCacheKeys {

    private static final String RULEBASE_ADD = "rulebase_add";
    private static final String RULEBASE_UPDATE = "rulebase_update";
    private static final String RULEBASE_REMOVE = "rulebase_remove";
    private static final String RULEBASE_COMPATIBILITY = "rulebase_compatibility";
    private static final String PUBLIC_PROPERTY_CHANGE = "public_property_change";
    private static final String RUNTIME_USER_CHANGE = "runtime_user_change";
    private static final String DATA_SERVICE_META_CHANGE = "data_service_meta_change";
    private static final String SSL_CERTIFICATE_META_CHANGE = "ssl_certificate_meta_change";
    private static final String SSL_PRIVATE_KEY_META_CHANGE = "ssl_private_key_meta_change";
    private static final String IDENTITY_MANAGEMENT_CHANGE = "identity_management_change";
    private static final String INTERVIEW_DEPLOYMENT_VERSIONS = "interview_deployment_versions";
    private static final String COMPATIBILITY_MAP = "compatibility_map";

    /**
     * The order of this array sets the order of the keys that getSignalKeys returns.
     */
    private static final String[] SIGNALS = { RULEBASE_ADD, RULEBASE_UPDATE, RULEBASE_REMOVE, RULEBASE_COMPATIBILITY,
            PUBLIC_PROPERTY_CHANGE, RUNTIME_USER_CHANGE, DATA_SERVICE_META_CHANGE, SSL_CERTIFICATE_META_CHANGE,
            SSL_PRIVATE_KEY_META_CHANGE, IDENTITY_MANAGEMENT_CHANGE };
    private static final String[] DATA = { INTERVIEW_DEPLOYMENT_VERSIONS, COMPATIBILITY_MAP };

    /**
     * The constructor is private so the class is used only through its static methods.
     */
    private MemCacheKeys() {
    }

    /** The prefix is put straight before the name, so getMessages can strip it by its length. */
    private static String key(String prefix, String name) {
        // A null prefix yields the bare name. Otherwise the two are joined with no separator, so
        // prefix "siteA." with rulebase_add gives "siteA.rulebase_add".
        return prefix == null ? name : prefix + name;
    }

    private static String[] keys(String prefix, String[] names) {
        // A new array is built on every call, so a caller that changes it affects neither later
        // calls nor the constant arrays.
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = key(prefix, names[i]);
        }
        return result;
    }

    public static String getRulebaseAddKey(String prefix) {
        return key(prefix, RULEBASE_ADD);
    }

    public static String getRulebaseUpdateKey(String prefix) {
        return key(prefix, RULEBASE_UPDATE);
    }

    public static String getRulebaseRemoveKey(String prefix) {
        return key(prefix, RULEBASE_REMOVE);
    }

    public static String getRulebaseCompatibilityKey(String prefix) {
        return key(prefix, RULEBASE_COMPATIBILITY);
    }

    public static String getPublicPropertyChangeKey(String prefix) {
        return key(prefix, PUBLIC_PROPERTY_CHANGE);
    }

    public static String getRuntimeUserChangeKey(String prefix) {
        return key(prefix, RUNTIME_USER_CHANGE);
    }

    public static String getDataServiceMetaChangeKey(String prefix) {
        return key(prefix, DATA_SERVICE_META_CHANGE);
    }

    public static String getSSLCertificateMetaChangeKey(String prefix) {
        return key(prefix, SSL_CERTIFICATE_META_CHANGE);
    }

    public static String getSSLPrivateKeyMetaChangeKey(String prefix) {
        return key(prefix, SSL_PRIVATE_KEY_META_CHANGE);
    }

    public static String getIdentityManagementChangeKey(String prefix) {
        return key(prefix, IDENTITY_MANAGEMENT_CHANGE);
    }

    public static String getInterviewDeploymentVersionsKey(String prefix) {
        return key(prefix, INTERVIEW_DEPLOYMENT_VERSIONS);
    }

    public static String getCompatibilityMapKey(String prefix) {
        return key(prefix, COMPATIBILITY_MAP);
    }

    /** All change signal keys. */
    public static String[] getSignalKeys(String prefix) {
        // Returns ten keys, one for each change signal, in SIGNALS order.
        return keys(prefix, SIGNALS);
    }

    /** All shared data keys. */
    public static String[] getDataKeys(String prefix) {
        // Returns two keys: the interview deployment versions key, then the compatibility map key.
        return keys(prefix, DATA);
    }
}
