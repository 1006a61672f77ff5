package com.oracle.determinations.hub.service;

/**
 * The kind of access a secured operation makes.
 */
public enum CrudType {
    CREATE,
    READ,
    UPDATE,
    DELETE,
    LIST,
    /** For operations that are never allowed. */
    DUMMY;

    /** Whether the operation works on a collection of objects (a listing). */
    public boolean isBulkOperation() {
        return this == LIST;
    }
}
