package com.oracle.determinations.server;

/**
 * Version of the Determinations Server artifact.
 * <br><br>
 * This class stores the version number for identification purposes.
 * The version id has the form:
 *<blockquote><code>major.minor.micro.patch</code></blockquote>
 */
public final class DeterminationsServerVersion
{
    // prevents instantiation
    private DeterminationsServerVersion() {}

    /**
     * Four dot-separated parts in the major.minor.micro.patch form described above; RELEASE_NAME
     * is a separate label.
     */
    public static final String VERSION_ID = "12.2.17.350";

    public static final String RELEASE_DATE = "Wednesday, 18 March 2020 11:43";
    public static final String RELEASE_NAME = "19D";
}
