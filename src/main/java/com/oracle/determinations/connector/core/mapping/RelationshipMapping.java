package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;

/**
 * Maps a rulebase relationship to a hub link. The target entity is kept only by its ids and looked
 * up when needed.
 */
public final class RelationshipMapping extends MappingInfo
{
    private final EntityMapping sourceEntityMapping;    
    private final String targetHubId;     
    private final String targetOpaId;

    public RelationshipMapping(String hubId, String opaId, String targetHubId, String targetOpaId, EntityMapping sourceEntityMapping) {

        super(hubId, opaId);
        
        this.targetHubId = targetHubId;
        this.targetOpaId = targetOpaId;

        this.sourceEntityMapping = sourceEntityMapping;
    }

    public EntityMapping getSourceMapping() {
        return sourceEntityMapping;
    }
    
    /**
     * Looked up through the source entity's context on every call, so entities added after this
     * mapping are found.
     */
    public EntityMapping getTargetEntityMapping() {
        return sourceEntityMapping.getAdapterMapping().getEntityByOpaId(targetOpaId);
    }

    /**
     * Get Engine Relationship for the mapped link.
     * 
     * @param rb - Engine Rulebase
     */
    public Relationship getRelationshipForMapping(Rulebase rb) {

        Relationship rel = sourceEntityMapping.getEntityForMapping(rb).getRelationship(getOPAId());

        if (rel == null)
            throw new MappingException("Relationship '" + super.getOPAId() + "' mapped to link '" + super.getHubId() + "' in table '" + sourceEntityMapping.getHubId() + "' not exist.");

        return rel;
    }
    
    /** The link of the table row that this relationship is bound to. */
    public String getLinkName() { return getHubId(); }

    /**
     * The table of the target entity: the one the mapping names, else that of the target entity's
     * mapping.
     */
    public String getTargetTableName() {
        if (targetHubId != null)
            return targetHubId;
        EntityMapping target = getTargetEntityMapping();
        return target != null ? target.getTableName() : null;
    }

    /** Same as getSourceMapping. */
    public EntityMapping getSourceEntity() { return sourceEntityMapping; }

    public String getTargetHubId() {
        return targetHubId;
    }
    
    public String getTargetOpaId() {
        return targetOpaId;
    }
}
