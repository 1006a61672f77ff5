package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.RelationshipType;

import java.util.Objects;

/**
 * Relationship model object.
 */
public final class RelationshipMetadata
    implements RelationshipModel
{
    private final CheckpointMetadata rulebase;
    private final String relId;
    private final RelationshipType relType;
    private final String sourceEntId;
    private final String targetEntId;
    private final boolean containmentRel;
    private final Boolean inferred;

    /**
     * Every argument except inferred must be non-null.
     */
    RelationshipMetadata(CheckpointMetadata rulebase, String relId, RelationshipType relType,
                         String sourceEntId, String targetEntId, boolean containmentRel,
                         Boolean inferred)
    {
        this.rulebase = Objects.requireNonNull(rulebase);
        this.relId = Objects.requireNonNull(relId);
        this.relType = Objects.requireNonNull(relType);
        this.sourceEntId = Objects.requireNonNull(sourceEntId);
        this.targetEntId = Objects.requireNonNull(targetEntId);
        this.containmentRel = containmentRel;

        this.inferred = inferred;
        // A containment relationship must have a null inferred value, and a reference relationship
        // a non-null one. Any other pairing throws.
        if(containmentRel != (inferred == null))
            throw new IllegalArgumentException("Containment rel should have null inferred value");
    }

    /**
     * Get the name .
     * 
     * @return the name of the relationship
     */
    public String getName()
    {
        return relId;
    }

    /**
     * Get the type of the relationship.
     * 
     * @return the type of the relationship
     */
    public RelationshipType getRelType()
    {
        return relType;
    }

    /** {@inheritDoc} */
    @Override
    public String getSourceEntityName()
    {
        return sourceEntId;
    }

    /**
     * Get the source entity metadata object.
     * 
     * @return the source entity metadata object
     */
    public EntityMetadata getEntity()
    {
        return rulebase.getEntById(sourceEntId);
    }

    /**
     * Get the target entity name.
     * 
     * @return the target entity name.
     */
    public String getTargetEntityName()
    {
        return targetEntId;
    }

    /**
     * Get the target entity metadata object.
     * 
     * @return the target entity metadata object
     */
    public EntityMetadata getTargetEntity()
    {
        return rulebase.getEntById(targetEntId);
    }

    /**
     * Returns {@code true} if the relationship is a containment relationship.
     * 
     * @return {@code true} if the relationship is a containment relationship,
     * or {@code false} otherwise.
     */
    public boolean isContainmentRel()
    {
        return containmentRel;
    }

    /**
     * Returns {@code true} if the relationship was inferred. A containment
     * relationship is inferred when the target entity was inferred. A reference
     * relationship uses the inferred value it was created with.
     * 
     * @return {@code true} if the relationship was inferred, or {@code false}
     * otherwise.
     */
    public boolean isInferred()
    {
        // A null value means this is a containment relationship. It is inferred only if the target
        // entity exists and is inferred. A missing target gives false.
        if(inferred == null) {
            final EntityMetadata targetEnt = getTargetEntity();
            return targetEnt != null && targetEnt.isInferred();
        }

        return inferred;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("RelationshipMetadata { ");
        sb.append("relId = '").append(relId);
        sb.append("', relType = ").append(relType);
        sb.append(", entId = '").append(sourceEntId);
        sb.append("', targetEntId = '").append(targetEntId);
        sb.append("', containmentRel = ").append(containmentRel);
        sb.append(" }");
        return sb.toString();
    }
}
