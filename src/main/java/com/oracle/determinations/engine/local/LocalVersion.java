package com.oracle.determinations.engine.local;

/**
 * A holder for static local engine version information.
 * 
 */
public final class LocalVersion {

    public static final String VERSION_MAJOR = "10";
    public static final String VERSION_MINOR = "4";
    public static final String VERSION_PATCH = "1";
    public static final String VERSION_BUILD = "60";
    public static final String VERSION_ID    = new StringBuffer()
        .append(VERSION_MAJOR).append('.')
        .append(VERSION_MINOR).append('.')
        .append(VERSION_PATCH).append('.')
        .append(VERSION_BUILD).toString();

    /**
     * Private so that this holder of constants is never instantiated.
     */
    private LocalVersion() {
        // Disallow instantiation
    }


    /**
     * Emits build id.
     *
     * @param args the command line arguments, which are irrelevant to the
     *             functionality of this method
     */
    public static void main(final String[] args) {
        System.out.println("Oracle Determinations Engine v" + VERSION_ID);
    }
}
