package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.RelationshipType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the metadata object for a checkpoint: the attributes, entities,
 * relationships and upload groups it refers to, by ID.
 */
public final class CheckpointMetadata
    implements CheckpointDataModel
{
    private String productVersion;
    private String rbId;

    /**
     * Every map is keyed by ID. Putting an existing ID replaces the earlier entry without error.
     */
    private final HashMap<String, AttributeMetadata> attrById = new HashMap<>();
    private final HashMap<String, EntityMetadata> entById = new HashMap<>();
    private final HashMap<String, RelationshipMetadata> relById = new HashMap<>();
    private final HashMap<String, UploadGroupMetadata> uploadById = new HashMap<>();

    /**
     * Package-private. Instances are built only within this package.
     */
    CheckpointMetadata()
    {}

    /**
     * Get the product version string that was used when the checkpoint
     * was created.
     * 
     * @return the product version
     */
    public String getProductVersion()
    {
        return productVersion;
    }

    /**
     * Set the version.
     * 
     * @param productVersion the new product version.
     */
    void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
    }

    /**
     * Get the rulebase Id.
     * 
     * @return The rulebase ID
     */
    public String getRulebaseId()
    {
        return rbId;
    }

    /**
     * Set the rulebase ID.
     * 
     * @param rulebaseId the rulebase ID.
     */
    void setRulebaseId(String rulebaseId)
    {
        this.rbId = rulebaseId;
    }

    /** {@inheritDoc} */
    @Override
    public AttributeMetadata getAttrById(String attrId)
    {
        return attrById.get(attrId);
    }

    /**
     * Set an attribute metadata object with the specified ID.
     * 
     * @param attrId the attribute ID.
     * @param attr the attribute metadata object to set.
     */
    void setAttrById(String attrId, AttributeMetadata attr)
    {
        attrById.put(attrId, attr);
    }

    /**
     * Set an upload group metadata object with the specified ID.
     * 
     * @param uploadGroupId the upload group ID.
     * @param upGrp the upload group metadata object to set.
     */
    void setUploadGroupById(String uploadGroupId, UploadGroupMetadata upGrp)
    {
        uploadById.put(uploadGroupId, upGrp);
    }

    /**
     * Get an entity metadata object by ID.
     * 
     * @param entId the entity ID.
     * @return the entity metadata object.
     */
    public EntityMetadata getEntById(String entId)
    {
        return entById.get(entId);
    }

    /** {@inheritDoc} */
    @Override
    public UploadGroupMetadata getUploadGroupById(String upgId)
    {
        return uploadById.get(upgId);
    }

    /**
     * Get an immutable collection with all the entities in the model.
     * 
     * @return an immutable collection of the entities.
     */
    public Collection<EntityMetadata> getAllEntities()
    {
        // Entities come back ordered with parents before children.
        return Collections.unmodifiableCollection(entitiesByHierarchy(entById));
    }

    /**
     * Get an immutable collection with all the relationships in the model.
     * 
     * @return an immutable collection of the relationships.
     */
    public Collection<RelationshipMetadata> getAllRelationships()
    {
        return Collections.unmodifiableCollection(relById.values());
    }

    /**
     * Get an immutable collection with all the attributes in the model.
     * 
     * @return an immutable collection of the attributes.
     */
    public Collection<AttributeMetadata> getAllAttributes()
    {
        return Collections.unmodifiableCollection(attrById.values());
    }

    /**
     * Get an immutable collection with all the upload groups in the model.
     * 
     * @return an immutable collection of the upload groups.
     */
    public Collection<UploadGroupMetadata> getAllUploadGroups()
    {
        return Collections.unmodifiableCollection(uploadById.values());
    }
    
    /**
     * Get a relationship by ID.
     * 
     * @param relId the relationship ID.
     * @return the relationship metadata object.
     */
    @Override
    public RelationshipMetadata getRelById(String relId)
    {
        return relById.get(relId);
    }

    /**
     * Create an entity.
     * 
     * @param id ID of the entity
     * @param parentId ID of the parent
     * @param inferred if the entity is inferred, or not
     * @return an entity metadata object with the specified parameters
     */
    public EntityMetadata createEntity(String id, String parentId, boolean inferred)
    {
        // An entity with the same ID replaces the earlier one in the model.
        final EntityMetadata entityMetadata = new EntityMetadata(this, id, parentId, inferred);
        entById.put(id, entityMetadata);
        return entityMetadata;
    }

    /**
     * Create a reference relationship.
     * 
     * @param relId ID of the relationship
     * @param relType type of the relationship
     * @param entId entity ID
     * @param targetEntId the target entity ID
     * @param inferred if the relationship is inferred, or not
     * @return a relationship metadata object with the specified parameters
     */
    public RelationshipMetadata createReferenceRelationship(String relId, RelationshipType relType, String entId,
                                                            String targetEntId, boolean inferred)
    {
        // Reference relationships always carry an explicit inferred flag. RelationshipMetadata
        // rejects a null flag here.
        final RelationshipMetadata relationshipMetadata = new RelationshipMetadata(this, relId, relType, entId,
            targetEntId, false, inferred);
        relById.put(relId, relationshipMetadata);
        return relationshipMetadata;
    }

    /**
     * Create a containmnet relationship.
     * 
     * @param relId ID of the relationship
     * @param relType type of the relationship
     * @param entId entity ID
     * @param targetEntId the target entity ID
     * @return a relationship metadata object with the specified parameters
     */
    public RelationshipMetadata createContainmentRelationship(String relId, RelationshipType relType, String entId,
                                                              String targetEntId)
    {
        // Containment relationships must pass a null inferred flag. Their inferred value is
        // derived from the target entity.
        final RelationshipMetadata relationshipMetadata = new RelationshipMetadata(this, relId, relType, entId,
            targetEntId, true, null);
        relById.put(relId, relationshipMetadata);
        return relationshipMetadata;
    }

    /**
     * Orders entities by name and then by depth. Roots come first: these are entities whose parent
     * is null or not in the model. Each later pass adds entities whose parent is already listed.
     * Example: roots "a" and "b", with "c" under "a", gives a, b, c. Entities whose parent chain
     * never reaches a root are left out. With fewer than two entities, the values are returned
     * unsorted.
     */
    private static List<EntityMetadata> entitiesByHierarchy(Map<String, EntityMetadata> entById)
    {
        List<EntityMetadata> entities = new ArrayList<>();
        final List<EntityMetadata> values = new ArrayList<>(entById.values());
        final int entCount = values.size();
        if(entCount < 2)
            return values;

        Collections.sort(values, new EntityMetadataComparator());

        int count = 0;
        for(EntityMetadata e : values)
            if(e.getParentEntity() == null) {
                entities.add(e);
                count++;
            }

        // Stops when a pass adds nothing, so the loop always ends. contains() is linear, which
        // makes each pass quadratic in the entity count.
        while(count > 0 && entities.size() < entCount) {
            count = 0;
            for(EntityMetadata e : values)
                if(!entities.contains(e)) {
                    EntityMetadata parentEntity = e.getParentEntity();
                    if(parentEntity != null && entities.contains(parentEntity)) {
                        entities.add(e);
                        count++;
                    }
                }
        }

        return entities;
    }

    private static final class EntityMetadataComparator
        implements Comparator<EntityMetadata>
    {

        /**
         * A null first name orders before anything. A null second name orders after.
         */
        @Override
        public int compare(EntityMetadata e1, EntityMetadata e2)
        {
            final String n1 = e1.getName();
            if(n1 == null)
                return -1;

            final String n2 = e2.getName();
            if(n2 == null)
                return 1;

            return n1.compareTo(n2);
        }

    }

}
