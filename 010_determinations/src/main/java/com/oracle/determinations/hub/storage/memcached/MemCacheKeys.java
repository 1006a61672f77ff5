package com.oracle.determinations.hub.storage.memcached;

/**
 * The memcached keys the hub and the runtimes share, each under a site's key prefix. Signal keys
 * hold the time of the last change of their kind; data keys hold shared values.
 */
public final class MemCacheKeys {

    private static final String RULEBASE_ADD = "opa.rulebase.add";
    private static final String RULEBASE_UPDATE = "opa.rulebase.update";
    private static final String RULEBASE_REMOVE = "opa.rulebase.remove";
    private static final String RULEBASE_COMPATIBILITY = "opa.rulebase.compatibility";
    private static final String PUBLIC_PROPERTY_CHANGE = "opa.property.change";
    private static final String RUNTIME_USER_CHANGE = "opa.user.change";
    private static final String DATA_SERVICE_META_CHANGE = "opa.dataservice.change";
    private static final String SSL_CERTIFICATE_META_CHANGE = "opa.sslcertificate.change";
    private static final String SSL_PRIVATE_KEY_META_CHANGE = "opa.sslprivatekey.change";
    private static final String IDENTITY_MANAGEMENT_CHANGE = "opa.identitymanagement.change";
    private static final String INTERVIEW_DEPLOYMENT_VERSIONS = "opa.data.interview.versions";
    private static final String COMPATIBILITY_MAP = "opa.data.compatibility.map";

    private static final String[] SIGNALS = { RULEBASE_ADD, RULEBASE_UPDATE, RULEBASE_REMOVE, RULEBASE_COMPATIBILITY,
            PUBLIC_PROPERTY_CHANGE, RUNTIME_USER_CHANGE, DATA_SERVICE_META_CHANGE, SSL_CERTIFICATE_META_CHANGE,
            SSL_PRIVATE_KEY_META_CHANGE, IDENTITY_MANAGEMENT_CHANGE };
    private static final String[] DATA = { INTERVIEW_DEPLOYMENT_VERSIONS, COMPATIBILITY_MAP };

    private MemCacheKeys() {
    }

    private static String key(String prefix, String name) {
        return (prefix == null || prefix.isEmpty()) ? name : prefix + "." + name;
    }

    private static String[] keys(String prefix, String[] names) {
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
        return keys(prefix, SIGNALS);
    }

    /** All shared data keys. */
    public static String[] getDataKeys(String prefix) {
        return keys(prefix, DATA);
    }
}
