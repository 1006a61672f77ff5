/*
 * Enumerates operation types, linking each to a numeric id, a text label and a connector mapping
 * type, so callers can convert between stored ids, labels and mapping directions; LOAD pairs with
 * INPUT and SAVE with OUTPUT.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.connector.core.mapping.MappingType;

/**
 *
 * The type of the operation.
 *
 */
public enum OperationType
{
    LOAD(0, "load", MappingType.INPUT),
    SAVE(1, "save", MappingType.OUTPUT);

    private final int id;
    private final String label;
    private final MappingType mappingType;

    private OperationType(int id, String label, MappingType mappingType)
    {
        this.id = id;
        this.label = label;
        this.mappingType = mappingType;
    }

    public int id()
    {
        return id;
    }

    public String label()
    {
        return label;
    }

    public MappingType getMappingType()
    {
        return mappingType;
    }

    public final static OperationType findFromId(final int id)
    {
        // Linear search over values(); an unknown id such as 5 throws IllegalArgumentException
        // instead of returning null.
        for(OperationType type : values())
        {
            if(type.id == id)
            {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown id for operation type: " + id);
    }

    public final static OperationType findFromLabel(final String label)
    {
        for(OperationType type : values())
        {
            // Label matching is case-sensitive: "load" finds LOAD, while "LOAD" throws.
            if(type.label.equals(label))
            {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown label for operation type: " + label);
    }

    public final static OperationType fromMappingType(final MappingType mappingType)
    {
        for(OperationType type : values())
        {
            // Any mapping type other than INPUT or OUTPUT has no operation type and raises
            // IllegalArgumentException, whose message uses getText of the unmatched value.
            if(type.mappingType.equals(mappingType))
            {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown mapping type for operation type: " + mappingType.getText());
    }
}
