/*
 * Fixed set of six comparison kinds, each a constant identified by its description. The private
 * constructor keeps other instances from being made, and readResolve swaps any deserialized copy
 * for the matching constant, so instances can be compared by reference.
 */
package com.oracle.determinations.engine.local.eval;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class TemporalCompareType implements Serializable {
    public static final TemporalCompareType EQUALS = new TemporalCompareType("equal");
    public static final TemporalCompareType GREATER_THAN_EQUALS = new TemporalCompareType("greater than or equal");
    public static final TemporalCompareType GREATER_THAN = new TemporalCompareType("greater than");
    public static final TemporalCompareType LESS_THAN = new TemporalCompareType("less than");
    public static final TemporalCompareType LESS_THAN_EQUALS = new TemporalCompareType("less than or equal");
    public static final TemporalCompareType NOT_EQUALS = new TemporalCompareType("not equal");

    /**
     * The only instance field, and the key readResolve matches on.
     */
    private final String description;

    private TemporalCompareType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public String toString() {
        return "TemporalCompareType {" + this.description + '}';
    }

    private Object readResolve() throws ObjectStreamException {
        // Matching is by description text, so changing a description stops streams holding the
        // earlier text from resolving.
        if (this.description.equals(EQUALS.description)) {
            return EQUALS;
        }

        if (this.description.equals(GREATER_THAN_EQUALS.description)) {
            return GREATER_THAN_EQUALS;
        }

        if (this.description.equals(GREATER_THAN.description)) {
            return GREATER_THAN;
        }

        if (this.description.equals(LESS_THAN.description)) {
            return LESS_THAN;
        }

        if (this.description.equals(LESS_THAN_EQUALS.description)) {
            return LESS_THAN_EQUALS;
        }

        if (this.description.equals(NOT_EQUALS.description)) {
            return NOT_EQUALS;
        }

        // A description matching no constant fails deserialization instead of yielding a seventh
        // instance.
        throw new InvalidObjectException("Unknown enumeration value deserialized");
    }

    private static final long serialVersionUID = -2971934812404491774L;
}
