package com.oracle.determinations.interview.engine.local;

/**
 * Encapsulates the version number for the local variant of the interview engine.
 *
 */
public final class LocalVersion {
    final static String VERSION_ID = "10.4.2.18";

    private LocalVersion()
    {
        // Not instantiable
    }

    /**
     * Prints the engine version; getVersion returns the same VERSION_ID.
     */
    public static void main(String[] args) {
        System.out.println("Oracle Determinations Engine Interview Engine v"+VERSION_ID);
    }

}
