package com.oracle.determinations.connector.core.integration.mapping;

/**
 * A property holding the ids of the objects that a relationship refers to.
 */
public class OperationReference extends OperationProperty
{
    private final String relationshipId;
    private final String targetEntityName;
    private final String targetContainmentName;

    public OperationReference(String name, String relationshipId, String targetEntityName, String targetContainmentName)
    {
        super(name);
        this.relationshipId = relationshipId;
        this.targetEntityName = targetEntityName;
        this.targetContainmentName = targetContainmentName;
    }

    public String getRelationshipId()
    {
        return relationshipId;
    }

    /** The entity of the referred objects. */
    public String getTargetEntityName()
    {
        return targetEntityName;
    }

    /** The name of the property that contains the referred objects. */
    public String getTargetContainmentName()
    {
        return targetContainmentName;
    }
}
