package com.oracle.determinations.connector.core.integration.mapping;

/**
 * A property holding the value of an attribute, of the given type (boolean, text, number,
 * currency, date, datetime, timeofday).
 */
public class OperationAttribute extends OperationProperty
{
    private final String attributeId;
    private final String attributeType;

    public OperationAttribute(String name, String attributeId, String attributeType)
    {
        super(name);
        this.attributeId = attributeId;
        this.attributeType = attributeType;
    }

    public String getAttributeId()
    {
        return attributeId;
    }

    public String getAttributeType()
    {
        return attributeType;
    }
}
