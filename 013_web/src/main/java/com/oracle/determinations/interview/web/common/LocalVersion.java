package com.oracle.determinations.interview.web.common;

/**
 * The version of the web interview layer: the web interviews' version
 * (com.oracle.determinations.web.LocalVersion).
 */
public final class LocalVersion
{
    private LocalVersion()
    {
    }

    public static int getMajor()
    {
        return com.oracle.determinations.web.LocalVersion.getMajor();
    }

    public static int getMinor()
    {
        return com.oracle.determinations.web.LocalVersion.getMinor();
    }

    public static int getPatch()
    {
        return com.oracle.determinations.web.LocalVersion.getPatch();
    }

    public static int getBuild()
    {
        return com.oracle.determinations.web.LocalVersion.getBuild();
    }

    public static String getVersion()
    {
        return com.oracle.determinations.web.LocalVersion.getVersion();
    }
}
