/*
 * Holds the hub's version constants. VERSION_ID, DISPLAY_VERSION, RUNTIME_COMPATIBLE_VERSION and
 * HUB_SIGNIFICANT_VERSION are built by joining the major, minor, patch and build parts with dots,
 * so changing one part changes every derived string.
 */
package com.oracle.determinations.hub.model;

/**
 * Versions of the HUB
 * 
 */
public final class HubVersion {

    public static final String VERSION_MAJOR = "12";
    public static final String VERSION_MINOR = "2";
    public static final String VERSION_PATCH = "14";
    public static final String VERSION_BUILD = "202";
    /**
     * These concatenations of constants are compile-time constants, so Java inlines them into
     * calling classes, which must be recompiled when a part changes.
     */
    public static final String VERSION_ID = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH + "." + VERSION_BUILD; // 12.2.14.202
    public static final String DISPLAY_VERSION = VERSION_ID; // 12.2.14.202
    public static final String RUNTIME_COMPATIBLE_VERSION = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH; // 12.2.14
    public static final String HUB_SIGNIFICANT_VERSION = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH; // 12.2.14

    /**
     * Typed as a literal rather than derived from the parts, so it must be updated by hand.
     */
    public static final String PREVIOUS_VERSION = "12.2.13";
    public static final String RELEASE_DATE = "Tuesday, 30 April 2019 12:07";
    public static final String RELEASE_NAME = "19A";
    public static final String RELEASE_SHORT_NAME = "February2019";
    public static final String RELEASE_HELP_NAME = "cloud19a";

    private HubVersion() {
    }

}
