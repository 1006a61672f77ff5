package com.oracle.determinations.batch.local;

/**
 * The local version collection.
 * 
 */
public final class LocalVersion
{
    /**
     * Major version.
     */
    public static final String VERSION_MAJOR = "12";

    /**
     * Minor version.
     */
    public static final String VERSION_MINOR = "2";

    /**
     * Patch version.
     */
    public static final String VERSION_PATCH = "17";

    /**
     * Build version.
     */
    public static final String VERSION_BUILD = "350";

    /**
     * Complete version.
     */
    public static final String VERSION_ID =
                                          VERSION_MAJOR + '.' + VERSION_MINOR
                                                  + '.' + VERSION_PATCH + '.' + VERSION_BUILD;


    /**
     * Do not create an instance. Use version numbers.
     */
    private LocalVersion()
    {
    }

}
