/*
 * Exposes the runtime's version fields as numbers, parsing each string constant again on every
 * call, and returns the full version id exactly as the runtime gives it.
 */
package com.oracle.determinations.interview.web.common;

import com.oracle.determinations.engine.Version;

/**
 * The version of the web interview layer: the 12.2 runtime's version
 * (com.oracle.determinations.engine.Version).
 */
public final class LocalVersion
{
    private LocalVersion()
    {
    }

    /**
     * Integer.parseInt throws NumberFormatException when the constant is not a plain decimal
     * integer; the other numeric getters behave the same way.
     */
    public static int getMajor()
    {
        return Integer.parseInt(Version.VERSION_MAJOR);
    }

    public static int getMinor()
    {
        return Integer.parseInt(Version.VERSION_MINOR);
    }

    public static int getPatch()
    {
        return Integer.parseInt(Version.VERSION_PATCH);
    }

    public static int getBuild()
    {
        return Integer.parseInt(Version.VERSION_BUILD);
    }

    public static String getVersion()
    {
        return Version.VERSION_ID;
    }
}
