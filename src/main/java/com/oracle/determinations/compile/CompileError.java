/*
 * Holds one compiler diagnostic: its message and a location, null when the compiler gave none.
 */
package com.oracle.determinations.compile;

public class CompileError {
    public final Object[] location;
    public final String message;

    public CompileError(Object[] location, String message) {
        this.location = location;
        this.message = message;
    }
}
