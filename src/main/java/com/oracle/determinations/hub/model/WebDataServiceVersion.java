package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Enumeration that contains version information for the web data service.
 * <p>
 * Each enumerated constant represents one of the available versions of the
 * web data service along with the corresponding XML namespace.
 */
public final class WebDataServiceVersion {

    /**
     * Allows for multiple types of checks to provide a result for whether a
     * given web data service version is enabled.
     */
    private interface EnabledCheck {

        /**
         * Checks whether the given web data service version is enabled.
         *
         * @param features a Hub feature set
         *
         * @return true or false; true if the version is enabled, false
         *         otherwise
         */
        boolean isEnabled(final HubFeatureSet features);
    }

    /**
     * Defines that a web data service version is always enabled.
     */
    private static class AlwaysEnabledCheck implements EnabledCheck {

        @Override
        public boolean isEnabled(final HubFeatureSet features) {
            return true;
        }

    }

    /**
     * Defines that a web data service version is enabled when the given
     * feature is enabled in the Hub feature set.
     */
    private static class FeatureEnabledCheck implements EnabledCheck {
        private final int featureID;

        public FeatureEnabledCheck(final int featureID) {
            this.featureID = featureID;
        }

        @Override
        public boolean isEnabled(final HubFeatureSet features) {
            return features.isEnabled(this.featureID);
        }
    }

    /**
     * Allows for multiple types of checks to provide a result for whether a
     * given web data service version is obsolete.
     */
    private interface ObsoleteCheck {
        boolean isObsolete();
    }

    private static class NeverObsoleteCheck implements ObsoleteCheck {

        @Override
        public boolean isObsolete() {
            return false;
        }
    }

    /**
     * Considers a version obsolete once its expiry month and year lie no
     * more than six months after the current month. An expiry year of -1
     * means the version never becomes obsolete.
     */
    private static class ObsoleteDateCheck implements ObsoleteCheck {

        private final int expMonth;
        private final int expYear;

        public ObsoleteDateCheck(final int month, final int year) {
            this.expMonth = month;
            this.expYear = year;
        }

        @Override
        public boolean isObsolete() {
            // Only the year is checked for -1; the month is ignored in that case.
            if(this.expYear == -1) {
                return false;
            }
            else {
                Calendar now = Calendar.getInstance();
                // Calendar.MONTH is zero-based (0 to 11), so adding 7 gives the one-based month
                // six months ahead. For example, June gives 5 + 7 = 12 (December of the same
                // year), and July gives 6 + 7 = 13.
                int month = (now.get(Calendar.MONTH) + 7);
                int year = now.get(Calendar.YEAR);

                // Only values 13 to 18 need wrapping; 12 stays December. For example, 13 becomes
                // January of next year, and December (11 + 7 = 18) becomes June of next year.
                if(month > 12) {
                    month = (month % 12);
                    year++;
                }

                // This is true once the expiry month is at or before the month six months ahead.
                // For example, in May 2019 the check month is November 2019, so OBSOLETE_NOV_2019
                // already reports obsolete.
                return (
                    this.expYear < year
                    ||
                    (this.expYear == year && this.expMonth <= month)
                );
            }
        }
    }

    /**
     * Marks a version as enabled regardless of the Hub feature set.
     */
    private static final EnabledCheck ALWAYS_ENABLED = new AlwaysEnabledCheck();

    /**
     * Marks a version as enabled only when the interaction statistics
     * feature is enabled.
     */
    private static final EnabledCheck INTERACTION_STATS_ENABLED = new FeatureEnabledCheck(8192);

    /**
     * Versions expiring in November 2019.
     */
    private static final ObsoleteCheck OBSOLETE_NOV_2019 = new ObsoleteDateCheck(11, 2019);

    /**
     * Versions expiring in May 2020.
     */
    private static final ObsoleteCheck OBSOLETE_MAY_2020 = new ObsoleteDateCheck(5, 2020);

    /**
     * Versions expiring in November 2021.
     */
    private static final ObsoleteCheck OBSOLETE_NOV_2021 = new ObsoleteDateCheck(11, 2021);

    /**
     * Versions that never become obsolete.
     */
    private static final ObsoleteCheck NEVER_OBSOLETE = new NeverObsoleteCheck();

    /**
     * The check constants above must stay declared before these versions, and these before
     * ALL_SUPPORTED. Static fields initialise in textual order, so reordering would pass or store
     * null.
     */
    public static final WebDataServiceVersion VERSION_12_0 = new WebDataServiceVersion(
            "12.0",
            "http://xmlns.oracle.com/policyautomation/hub/12.0/metadata/types",
            ALWAYS_ENABLED,
            OBSOLETE_NOV_2019);
    public static final WebDataServiceVersion VERSION_12_1 = new WebDataServiceVersion(
            "12.1",
            "http://xmlns.oracle.com/policyautomation/hub/12.1/metadata/types",
            ALWAYS_ENABLED,
            OBSOLETE_NOV_2019);
    public static final WebDataServiceVersion VERSION_12_2 = new WebDataServiceVersion(
            "12.2",
            "http://xmlns.oracle.com/policyautomation/hub/12.2/metadata/types",
            ALWAYS_ENABLED,
            OBSOLETE_NOV_2019);
    public static final WebDataServiceVersion VERSION_12_2_1 = new WebDataServiceVersion(
            "12.2.1",
            "http://xmlns.oracle.com/policyautomation/hub/12.2.1/metadata/types",
            ALWAYS_ENABLED,
            OBSOLETE_NOV_2019);
    public static final WebDataServiceVersion VERSION_12_2_2 = new WebDataServiceVersion(
            "12.2.2",
            "http://xmlns.oracle.com/policyautomation/hub/12.2.2/metadata/types",
            ALWAYS_ENABLED,
            OBSOLETE_NOV_2019);
    public static final WebDataServiceVersion VERSION_12_2_5 = new WebDataServiceVersion(
            "12.2.5",
            "http://xmlns.oracle.com/policyautomation/hub/12.2.5/metadata/types",
            ALWAYS_ENABLED,
            OBSOLETE_MAY_2020);
    public static final WebDataServiceVersion VERSION_12_2_9 = new WebDataServiceVersion(
            "12.2.9",
            "http://xmlns.oracle.com/policyautomation/hub/12.2.9/metadata/types",
            ALWAYS_ENABLED,
            OBSOLETE_NOV_2021);
    public static final WebDataServiceVersion VERSION_12_2_13 = new WebDataServiceVersion(
        "12.2.13",
        "http://xmlns.oracle.com/policyautomation/hub/12.2.13/metadata/types",
        ALWAYS_ENABLED,
        NEVER_OBSOLETE);
    public static final WebDataServiceVersion VERSION_12_2_17 = new WebDataServiceVersion(
        "12.2.17",
        "http://xmlns.oracle.com/policyautomation/hub/12.2.13/metadata/types",
        INTERACTION_STATS_ENABLED,
            NEVER_OBSOLETE);

    /**
     * Orders versions by their numbers, part by part: 12.2.9 before 12.2.13.
     */
    public static final java.util.Comparator<WebDataServiceVersion> COMPARATOR = new java.util.Comparator<WebDataServiceVersion>() {
        @Override
        public int compare(WebDataServiceVersion a, WebDataServiceVersion b) {
            String[] pa = a.getVersion().split("\\.");
            String[] pb = b.getVersion().split("\\.");
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                int na = i < pa.length ? Integer.parseInt(pa[i]) : 0;
                int nb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
                if (na != nb) {
                    return Integer.compare(na, nb);
                }
            }
            return 0;
        }
    };

    /**
     * All supported web data service versions, latest first.
     */
    private static final WebDataServiceVersion[] ALL_SUPPORTED = {
            WebDataServiceVersion.VERSION_12_2_17,
            WebDataServiceVersion.VERSION_12_2_13,
            WebDataServiceVersion.VERSION_12_2_9,
            WebDataServiceVersion.VERSION_12_2_5,
            WebDataServiceVersion.VERSION_12_2_2,
            WebDataServiceVersion.VERSION_12_2_1,
            WebDataServiceVersion.VERSION_12_2,
            WebDataServiceVersion.VERSION_12_1,
            WebDataServiceVersion.VERSION_12_0
    };

    /**
     * Returns the list of data service versions which are enabled for the given feature set.
     */
    public static List<WebDataServiceVersion> getAllSupported(HubFeatureSet features) {
        List<WebDataServiceVersion> supportedServiced = new ArrayList<>();
        // The result keeps the latest-first order of ALL_SUPPORTED and is a new list on each call.
        // It is empty if no version is enabled.
        for(WebDataServiceVersion version : WebDataServiceVersion.ALL_SUPPORTED) {
            if(version.isEnabled(features)) {
                supportedServiced.add(version);
            }
        }

        return supportedServiced;
    }

    /** The human readable version. */
    private final String version;
    /** The numeric components of the version. */
    private final int[] components;
    /** The namespace of the web data service version. */
    private final String namespace;
    /** The check to determine if the web data service version is enabled. */
    private final EnabledCheck enabledCheck;
    /** The check to determine if the web data service version is obsolete. */
    private final ObsoleteCheck obsoleteCheck;

    /**
     * Creates a new instance of this class.
     *
     * @param version the version
     * @param namespace the namespace
     * @param enabledCheck a way to determine if a given web data service
     *                     version is enabled
     * @param obsoleteCheck a way to determine if a given web data service
     *                      version is obsolete
     */
    private WebDataServiceVersion(
        final String version,
        final String namespace,
        final EnabledCheck enabledCheck,
        final ObsoleteCheck obsoleteCheck)
    {
        this.version = version;
        this.namespace = namespace;

        // split takes a regular expression, so the dot must be escaped; an unescaped dot would
        // match every character. For example, "12.2.13" gives [12, 2, 13].
        final String[] versionComponents = version.split("\\.");
        this.components = new int[versionComponents.length];

        for(int i = 0; i < versionComponents.length; i++) {
            // A non-numeric part throws NumberFormatException. Since every instance is a constant,
            // that would fail class initialisation.
            this.components[i] = Integer.parseInt(versionComponents[i]);
        }

        this.enabledCheck = enabledCheck;
        this.obsoleteCheck = obsoleteCheck;
    }

    /**
     * Returns the version matching the given human readable version.
     *
     * @param version the human readable version
     * @return the web data service version related to the human readable
     *         version, or null if the given version is null
     * @throws IllegalArgumentException if the version is not known
     */
    public static WebDataServiceVersion fromString(final String version) {
        if(version == null) {
            return null;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_0.toString())) {
            return WebDataServiceVersion.VERSION_12_0;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_1.toString())) {
            return WebDataServiceVersion.VERSION_12_1;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_2.toString())) {
            return WebDataServiceVersion.VERSION_12_2;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_2_1.toString())) {
            return WebDataServiceVersion.VERSION_12_2_1;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_2_2.toString())) {
            return WebDataServiceVersion.VERSION_12_2_2;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_2_5.toString())) {
            return WebDataServiceVersion.VERSION_12_2_5;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_2_9.toString())) {
            return WebDataServiceVersion.VERSION_12_2_9;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_2_13.toString())) {
            return WebDataServiceVersion.VERSION_12_2_13;
        }
        else if(version.equals(WebDataServiceVersion.VERSION_12_2_17.toString())) {
            return WebDataServiceVersion.VERSION_12_2_17;
        }
        else {
            // Any string that matches no constant ends here, including the empty string.
            throw new IllegalArgumentException("Invalid web service version: " + version);
        }
    }

    /**
     * Returns whether the current attached web data service version is
     * considered obsolete.
     *
     * @return true or false
     */
    public boolean isObsolete() {
        return this.obsoleteCheck.isObsolete();
    }

    /**
     * Returns the namespace of the web data service version.
     *
     * @return the namespace of the web data service version
     */
    public String getNamespace() {
        return this.namespace;
    }

    /**
     * Returns the human readable version.
     *
     * @return the human readable version
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Returns whether the version is enabled against features specified
     * in the Hub feature set.
     *
     * @param features a hub feature set
     * @return true or false
     */
    private boolean isEnabled(final HubFeatureSet features) {
        return this.enabledCheck.isEnabled(features);
    }

    /**
     * Returns the latest supported web data service version.
     *
     * @return the latest supported web data service version
     */
    public static WebDataServiceVersion getLatest() {
        // This relies on ALL_SUPPORTED staying latest first. It ignores the feature set, so the
        // returned version may be one that getAllSupported leaves out for some features.
        return WebDataServiceVersion.ALL_SUPPORTED[0];
    }

    @Override
    public String toString() {
        return this.getVersion();
    }
}
