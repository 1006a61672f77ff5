/*
 * Enumerates operation states, each paired with a numeric id and a text label, and maps either one
 * back to its constant by a linear search over values().
 */
package com.oracle.determinations.hub.model;

/**
 *
 * The state of the operation.
 *
 */
public enum OperationState
{
    CURRENT(0, "current"),
    SUPERSEDED(1, "superseded");

    private final int id;
    private final String label;

    private OperationState(int id, String label)
    {
        this.id = id;
        this.label = label;
    }

    public int id()
    {
        return id;
    }

    public String label()
    {
        return label;
    }

    public final static OperationState findFromId(final int id)
    {
        for(OperationState value : values())
        {
            if(value.id == id)
            {
                return value;
            }
        }

        // Unmatched ids throw rather than return null; for example findFromId(2) raises
        // IllegalArgumentException.
        throw new IllegalArgumentException("Unknown id for operation state: " + id);
    }

    public final static OperationState findFromLabel(final String label)
    {
        for(OperationState value : values())
        {
            // Matching uses equals on the stored label, so it is case-sensitive: "current" finds
            // CURRENT, while "Current" or null falls through to the exception.
            if(value.label.equals(label))
            {
                return value;
            }
        }

        throw new IllegalArgumentException("Unknown label for operation state: " + label);
    }
}
