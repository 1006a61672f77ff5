/*
 * Pairs the compile errors with the zipped rulebase bytes, which stay null when the compiler
 * produced no rulebase.
 */
package com.oracle.determinations.compile;

import java.util.List;

public class CompileResult {
    public final List<CompileError> errors;
    public final byte[] rulebase;

    public CompileResult(List<CompileError> errors, byte[] rulebase) {
        this.errors = errors;
        this.rulebase = rulebase;
    }
}
