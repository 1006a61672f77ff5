package com.oracle.determinations.hub.model;

import java.io.Serializable;

/**
 * A bit map of paid features if features are enabled for a given installation
 */
public final class HubFeatureSet implements Serializable {
    /**
     * Each feature is a single bit, so a set is any OR of the constants. Bits 0, 9, 10 and 12 to
     * 15 are not assigned here.
     */
    private static final long serialVersionUID = 1L;

    /** No feature constant */
    public static final int FEATURE_NONE = 0;

    /** Repository feature constant */
    public static final int FEATURE_REPOSITORY = 1<<1;
    /** Web service datasource feature constant */
    public static final int FEATURE_WS_DATASOURCE = 1<<2;
    /** Mobile feature constant */
    public static final int FEATURE_MOBILE = 1<<3;
    /** Deployment statistics feature constant */
    public static final int FEATURE_DEPLOYMENT_STATS = 1<<4;
    /** Gse operation feature constant */
    public static final int FEATURE_GSE_OPERATIONS = 1<<5;
    /** Compatibility mode */
    public static final int FEATURE_COMPATIBILITY_MODE = 1<<6;
    /** Assess Api Mode */
    public static final int FEATURE_ASSESS_API = 1<<7;
    /** EmbedJS Mode */
    public static final int FEATURE_EMBEDJS = 1<<8;
    /** Disabled chat service Mode */
    public static final int DISABLED_RUNTIME_SESSIONS = 1<<11;
    /** WebRules usage */
    public static final int FEATURE_WEBRULES = 1<<16;

    private final int featuresEnabled;


    /**
     * Constructs a HubFeatureSet
     * @param featuresEnabled all feature flags ORed together
     */
    public HubFeatureSet(int featuresEnabled) {
        this.featuresEnabled = featuresEnabled;
    }

    /**
     * @return repository feature enabled flag
     */
    public boolean isEnabledRepository() {
        return isEnabled(FEATURE_REPOSITORY);
    }

    /**
     * @return modules feature enabled flag
     */
    public boolean isEnabledModules() {
        // The modules flag is backed by the FEATURE_WEBRULES bit.
        return isEnabled(FEATURE_WEBRULES);
    }

    /**
     * @return web service datasource feature enabled flag
     */
    public boolean isEnabledWebServiceDS() {
        return isEnabled(FEATURE_WS_DATASOURCE);
    }

    /**
     * @return mobile feature enabled flag
     */
    public boolean isEnabledMobile() {
        return isEnabled(FEATURE_MOBILE);
    }

    /**
     * @return deployment stats feature enabled flag
     */
    public boolean isEnabledDeploymentStats() {
        return isEnabled(FEATURE_DEPLOYMENT_STATS);
    }

    /**
     * @return gse operations feature enabled flag
     */
    public boolean isEnabledGSEOperations() {
        return isEnabled(FEATURE_GSE_OPERATIONS);
    }

    /**
     * @return assess api enabled flag
     */
    public boolean isEnabledAssessAPI() {
        return isEnabled(FEATURE_ASSESS_API);
    }

    /**
     * @return EmbedJS enabled flag
     */
    public boolean isEnabledEmbedJS() {
        return isEnabled(FEATURE_EMBEDJS);
    }

    /**
     * @return chat service enabled flag
     */
    public boolean isEnabledChatService() {
        return !isEnabled(DISABLED_RUNTIME_SESSIONS);
    }


    /**
     * Checks whether a feature is enabled
     * @param features the feature flags to check
     * @return features enabled flag
     */
    public boolean isEnabled(int features) {
        // Every requested bit must be present. With featuresEnabled = 6 (repository plus web
        // service DS), isEnabled(FEATURE_REPOSITORY | FEATURE_MOBILE) = isEnabled(10) gives 10 & 6
        // = 2, not 10, so false.
        return (features & featuresEnabled) == features;
    }

    /**
     * @return all feature flags ORed together
     */
    public int getFeaturesEnabled() {
        return featuresEnabled;
    }

    /**
     * Override of default Java toString() method
     * @see Object#toString()
     * @return string representation of object
     */
    @Override
    public String toString() {
        return "HubFeatureSet {" +
                "; repository: " + isEnabledRepository() +
                "; web service DS: " + isEnabledWebServiceDS() +
                "; mobile: " + isEnabledMobile() +
                "; deployment stats: " + isEnabledDeploymentStats() +
                "; gse operations: " + isEnabledGSEOperations() +
                "; assess api: " + isEnabledAssessAPI() +
                " }";
    }

    /**
     * Override of default Java equals() method
     * @param o other object to compare with
     * @return true if objects represent the same feature set
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both depend only on the bit map, so they stay consistent.
        return (o instanceof HubFeatureSet &&
                featuresEnabled == ((HubFeatureSet)o).featuresEnabled);
    }

    /**
     * @see Object#hashCode()
     * @return hash code
     */
    @Override
    public int hashCode() {
        return featuresEnabled;
    }

}
