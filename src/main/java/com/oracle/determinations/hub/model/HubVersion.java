package com.oracle.determinations.hub.model;

/**
 * Represents the Hub version.
 *
 */
public final class HubVersion {

    /**
     * Defines the major part of the Hub version.
     */
    public static final String VERSION_MAJOR = "12";

    /**
     * Defines the minor part of the Hub version.
     */
    public static final String VERSION_MINOR = "2";

    /**
     * Defines the patch part of the Hub version.
     */
    public static final String VERSION_PATCH = "17";

    /**
     * Defines the build part of the Hub version.
     */
    public static final String VERSION_BUILD = "350";

    /**
     * Defines the string representation of the Hub version.
     */
    public static final String VERSION_ID = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH + "." +
            VERSION_BUILD;

    /**
     * Defines the string representation of the display Hub version.
     */
    public static final String DISPLAY_VERSION = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH + "." +
            VERSION_BUILD;

    /**
     * The version of the advisor runtime that may be executed on this HUB release.
     */
    public static final String RUNTIME_COMPATIBLE_VERSION =  VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH;

    /**
     * The significant version of this Hub.
     */
    public static final String HUB_SIGNIFICANT_VERSION = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH;

    /**
     * The previous HUB version.
     */
    public static final String PREVIOUS_VERSION = VERSION_MAJOR + "." + VERSION_MINOR + "." + "16";

    /**
     * The Hub release date.
     */
    public static final String RELEASE_DATE = "Wednesday, 18 March 2020 11:43";
    /**
     * Hub release description name.
     */
    public static final String RELEASE_NAME = "19D";
    /**
     * Hub release short name.
     */
    public static final String RELEASE_SHORT_NAME = "November2019";
    /**
     * Hub release help name.
     */
    public static final String RELEASE_HELP_NAME = "cloud19d";

    /**
     * The database schema version.
     */
    public static final String DB_SCHEMA_VERSION = "12.2.17.343";

    /**
     * Prevents instantiation of this class.
     */
    private HubVersion() {
    }
}
