package com.oracle.determinations.server;

/**
 * Holds the build version of Oracle Determinations Server.
 *
 */
public final class DeterminationsServerVersion {
    /**
     * Prevents instantiation; the class holds only the version constant.
     */
    private DeterminationsServerVersion() {
    }
    /**
     * As a compile-time constant, this value is inlined into classes that reference it.
     */
    public static final String VERSION_ID = "10.4.2.18";
}
