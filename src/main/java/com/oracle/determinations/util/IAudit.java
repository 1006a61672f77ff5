package com.oracle.determinations.util;

/**
 * An audit record (or group of records) that a request writes when it has finished.
 */
public interface IAudit {

    /**
     * Writes the audit.
     *
     * @return true if it was written
     */
    boolean commit();
}
