package com.oracle.determinations.util;

/**
 * Utility for fetching runtime information.
 */
public class RuntimeUtil {

    /**
     * only statics.
     */
    private RuntimeUtil() {
        super();
    }

    /**
     * @return the number of processors available.
     */
    public static final int getSystemProcessorCount() {
        return getAvailableProcessors();
    }

    /**
     * @return the number of processors available.
     */
    private static final int getAvailableProcessors() {
        // This is read on every call because the value can change while the JVM runs. It is never
        // less than 1.
        return Runtime.getRuntime().availableProcessors();
    }

}
