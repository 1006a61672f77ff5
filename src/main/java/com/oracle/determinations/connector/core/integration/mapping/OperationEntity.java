package com.oracle.determinations.connector.core.integration.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * An object of an integration operation: the instances of an entity, with their properties. A
 * contained entity is the list property named after its containment relationship.
 */
public class OperationEntity extends OperationProperty
{
    private final String entityId;
    private final String containmentRelationshipId;
    private final LinkedHashMap<String, OperationProperty> properties = new LinkedHashMap<String, OperationProperty>();

    /**
     * @param name the property name of the contained objects (the global object's name for a
     *        top-level entity)
     * @param entityId the entity of the objects
     * @param containmentRelationshipId the relationship that contains the objects, or null for the
     *        global entity
     */
    public OperationEntity(String name, String entityId, String containmentRelationshipId)
    {
        super(name);
        this.entityId = entityId;
        this.containmentRelationshipId = containmentRelationshipId;
    }

    public String getEntityId()
    {
        return entityId;
    }

    public String getContainmentRelationshipId()
    {
        return containmentRelationshipId;
    }

    /** The property name of the contained objects. */
    public String getContainmentRelationshipName()
    {
        return getName();
    }

    public void addProperty(OperationProperty property)
    {
        properties.put(property.getName(), property);
    }

    public Collection<OperationProperty> getProperties()
    {
        return properties.values();
    }

    public OperationProperty getProperty(String name)
    {
        return properties.get(name);
    }

    public Set<String> getPropertyNames()
    {
        return properties.keySet();
    }

    /** The contained entities, in the order they were added. */
    public List<OperationEntity> getContainedEntities()
    {
        List<OperationEntity> result = new ArrayList<OperationEntity>();
        for (OperationProperty property : properties.values())
        {
            if (property instanceof OperationEntity)
                result.add((OperationEntity) property);
        }
        return result;
    }
}
