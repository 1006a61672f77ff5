package com.oracle.determinations.web.rightnow.mapping.datamodel;

/**
 * Class to encapsulate the mapping between an OPA entity relationship
 * and the Service Cloud (RightNow) equivalent.
 */
public class RelationshipMapping extends MappingInfo
{
    /**
     * Its hub id picks the hub table in which this relationship's hub id is looked up, as in
     * MappingUtilities.getHubRelforOpaRel.
     */
    private EntityMapping sourceEntity;

    /**
     * Create a RelationshipMapping instance
     *
     * @param sourceEntity      Source entity of the relationship mapping
     * @param hubId Service Cloud mapping text
     * @param opaId OPA mapping text
     */
    public RelationshipMapping(EntityMapping sourceEntity, String hubId, String opaId)
    {
        super(hubId, opaId);
        this.sourceEntity = sourceEntity;
    }

    /**
     * Getter for the source entity
     *
     * @return sourceEntity
     */
    public EntityMapping getSourceEntity()
    {
        return sourceEntity;
    }
}
