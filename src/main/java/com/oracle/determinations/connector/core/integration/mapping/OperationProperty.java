package com.oracle.determinations.connector.core.integration.mapping;

/**
 * A named property of an object that an integration operation sends or receives: an attribute
 * value, a list of contained objects or a reference to other objects.
 */
public abstract class OperationProperty
{
    private final String name;

    protected OperationProperty(String name)
    {
        this.name = name;
    }

    /** The property's name in the operation's JSON objects. */
    public String getName()
    {
        return name;
    }
}
