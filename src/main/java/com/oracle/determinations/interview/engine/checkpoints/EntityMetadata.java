package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class includes the metadata of a single entity: its attributes,
 * upload groups, parent and child entities.
 */
public final class EntityMetadata
{
    /**
     * Parent, children and relationships are resolved through the owning model by ID. Lookups
     * reflect entities added later.
     */
    private final CheckpointMetadata rulebase;
    private final String id;
    private final String parentId;
    private final boolean inferred;
    /**
     * Holds child IDs, not objects. They are resolved only when getChildEntities is called.
     */
    private final ArrayList<String> childEntities;
    private RelationshipMetadata containingRel;

    private final Map<String, AttributeMetadata> attributesById = new HashMap<>();
    private final Map<String, UploadGroupMetadata> uploadGroupById = new HashMap<>();

    EntityMetadata(CheckpointMetadata rulebase, String id, String parentId, boolean inferred)
    {
        this.rulebase = Objects.requireNonNull(rulebase);
        this.id = Objects.requireNonNull(id);
        this.parentId = parentId;
        this.inferred = inferred;
        this.childEntities = new ArrayList<>();
    }

    /**
     * Add a child entity.
     * 
     * @param id the ID of the child entity.
     */
    void addChildEntity(String id)
    {
        this.childEntities.add(id);
    }

    /**
     * Get the parent ID.
     * 
     * @return the parent ID.
     */
    public String getParentName()
    {
        return parentId;
    }

    /**
     * Get the parent entity.
     * 
     * @return the parent entity metadata object.
     */
    public EntityMetadata getParentEntity()
    {
        // Returns null when there is no parent ID, or when the ID is not in the model.
        return rulebase.getEntById(parentId);
    }

    /**
     * Get a list with all the child entities.
     * 
     * @return the list of child entities.
     */
    public List<EntityMetadata> getChildEntities()
    {
        // Child IDs that are not in the model are skipped silently.
        final ArrayList<EntityMetadata> entityMetadata = new ArrayList<>();
        for(String id : childEntities) {
            final EntityMetadata e = rulebase.getEntById(id);
            if(e != null)
                entityMetadata.add(e);
        }
        return entityMetadata;
    }

    /**
     * Returns {@code true} if the entity was inferred.
     * 
     * @return {@code true} if the entity was inferred, or {@code false} otherwise.
     */
    public boolean isInferred()
    {
        return inferred;
    }

    /**
     * Returns {@code true} if the entity is global, or {@code false} otherwise.
     * 
     * @return {@code true} if the entity is global, or {@code false} otherwise.
     */
    public boolean isGlobal()
    {
        // Depends only on the ID being null. An entity whose parent ID is unknown is not global,
        // even though getParentEntity returns null for it.
        return parentId == null;
    }

    /**
     * Get the entity name.
     * 
     * @return the entity name.
     */
    public String getName()
    {
        return id;
    }

    /**
     * Find an attribute metadata object by attribute ID.
     * 
     * @param attrId the attribute ID.
     * @return the attribute metadata object
     */
    public AttributeMetadata getAttributeById(String attrId)
    {
        return attributesById.get(attrId);
    }

    /**
     * Get all the attributes.
     * 
     * @return a collection with the entity attributes.
     */
    public Collection<AttributeMetadata> getAttributes()
    {
        return Collections.unmodifiableCollection(attributesById.values());
    }

    /**
     * Get all the relationships in which the current {@code EntityMetadata} is
     * the source.
     * 
     * @return a list with all the relationships
     */
    public Collection<RelationshipMetadata> getRelationships()
    {
        final List<RelationshipMetadata> rels = new ArrayList<>();
        // Scans every relationship in the model on each call.
        for(RelationshipMetadata r : rulebase.getAllRelationships())
            if(id.equals(r.getSourceEntityName()))
                rels.add(r);
        return Collections.unmodifiableCollection(rels);
    }

    /**
     * Get all the reference relationships in which the current {@code EntityMetadata}
     * is the source.
     * 
     * @return a list with all the reference relationships
     */
    public Collection<RelationshipMetadata> getReferenceRelationships()
    {
        final List<RelationshipMetadata> rels = new ArrayList<>();
        // Containment relationships are excluded. Only reference relationships from this source
        // are returned.
        for(RelationshipMetadata r : rulebase.getAllRelationships())
            if(id.equals(r.getSourceEntityName()) && !r.isContainmentRel())
                rels.add(r);
        return Collections.unmodifiableCollection(rels);
    }

    /**
     * Get all the upload groups.
     * 
     * @return a collection with all the upload groups.
     */
    public Collection<UploadGroupMetadata> getUploadGroups()
    {
        return Collections.unmodifiableCollection(uploadGroupById.values());
    }

    /**
     * Get an upload group by ID.
     * 
     * @param id the ID of the upload group.
     * @return the upload group.
     */
    public UploadGroupMetadata getUploadGroupById(String id)
    {
        return uploadGroupById.get(id);
    }

    /**
     * Create an attribute metadata object with the specified
     * attribute ID, attribute type and text.
     * 
     * @param attrId the ID of the attribute.
     * @param attrType the type of the attribute.
     * @param text the text of the attribute.
     * @return an attribute metadata object with the provided parameters.
     */
    public AttributeMetadata createAttribute(String attrId, byte attrType, String text)
    {
        final AttributeMetadata attributeMetadata = new AttributeMetadata(rulebase, attrId, attrType,
            text, id);
        // A duplicate ID throws and this entity's map keeps the earlier object. The
        // model-wide map is left untouched.
        if(attributesById.putIfAbsent(attrId, attributeMetadata) != null)
            throw new SessionRestoreException("Duplicate attribute for the target entity");

        // The attribute is registered model-wide only after the duplicate check. The same ID on
        // another entity overwrites it there.
        rulebase.setAttrById(attrId, attributeMetadata);
        return attributeMetadata;
    }

    /**
     * Create an upload group metadata object with the specified
     * upload group ID.
     * 
     * @param upgId the ID of the upload group.
     * @return an upload group metadata object with the provided parameters.
     */
    public UploadGroupMetadata createUploadGroup(String upgId)
    {
        final UploadGroupMetadata upGroupMetadata = new UploadGroupMetadata(rulebase, upgId, id);
        // Same rule as attributes: a duplicate throws before the model-wide map is updated.
        if(uploadGroupById.putIfAbsent(upgId, upGroupMetadata) != null)
            throw new SessionRestoreException("Duplicate upload group for target entity");

        rulebase.setUploadGroupById(upgId, upGroupMetadata);
        return upGroupMetadata;
    }

    /**
     * Set the containment relationship.
     * 
     * @param containingRel the containtment relationship.
     */
    public void setContainingRelationship(RelationshipMetadata containingRel)
    {
        // No check is made that the relationship is a containment relationship, or that it targets
        // this entity.
        this.containingRel = containingRel;
    }

    /**
     * Get the containing relationship.
     * 
     * @return the containment relationship.
     */
    public RelationshipMetadata getContainingRelationship()
    {
        return containingRel;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("EntityMetadata { ");
        sb.append("id = '").append(id);
        sb.append("', parentId = '").append(parentId);
        sb.append("', inferred = ").append(inferred);
        sb.append(", containingRel = ").append(containingRel);
        sb.append(" }");
        return sb.toString();
    }

}
