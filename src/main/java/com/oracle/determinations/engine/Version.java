package com.oracle.determinations.engine;

/**
 * The Determinations Engine version ID.
 *
 * <P>
 * This class provides information about the exact version ID to the end user.
 *
 */
@SuppressWarnings({ "FinalClass" })
public final class Version
{
    /**
     * The major version number.
     */
    public static final String VERSION_MAJOR = "12";

    /**
     * The minor version number (within the major version).
     */
    public static final String VERSION_MINOR = "2";

    /**
     * The patch number (within the minor version).
     */
    public static final String VERSION_PATCH = "17";

    /**
     * The build number.
     */
    public static final String VERSION_BUILD = "346";

    /**
     * Complete release version ID.
     */
    public static final String VERSION_ID = new StringBuffer().append(VERSION_MAJOR).append('.').append(VERSION_MINOR)
        .append('.').append(VERSION_PATCH).append('.').append(VERSION_BUILD).toString();

    /**
     * The compatible engine version ID.
     */
    public static final String COMPATIBLE_VERSION = new StringBuffer().append(VERSION_MAJOR).append('.')
        .append(VERSION_MINOR).append('.').append(VERSION_PATCH).toString();

    /**
     * The date on which the current version was released.
     * The string is in the format "Thursday, 27 February 2020 10:44".
     */
    public static final String RELEASE_DATE = "Thursday, 27 February 2020 10:44";

    /**
     * The release name.
     */
    public static final String RELEASE_NAME = "19D";

    /**
     * Previous version name.
     */
    public static final String PREVIOUS_VERSION = "12.2.16";

    /**
     * Constructor - private so can't ever construct a Version instance.
     */
    private Version()
    {
      // Intentionally empty
    }

    /**
     * The entry point for an engine release.
     *
     * @param args
     *      command line args.
     */
    public static void main(String[] args)
    {
        System.out.println("Oracle Policy Automation Determinations Engine v" + VERSION_ID + " (" + RELEASE_DATE + ")");
    }
}
