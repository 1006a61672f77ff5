package com.oracle.determinations.interview.engine.checkpoints;

/**
 * The only relationship data the loader needs: the entity name used to find the source instance.
 */
public interface RelationshipModel 
{
    /**
     * Get the relationship source entity name.
     * 
     * @return The source entity name
     */
    public String getSourceEntityName();
}
