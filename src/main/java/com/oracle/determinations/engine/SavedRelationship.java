package com.oracle.determinations.engine;

/**
 * A relationship value saved before an instance was deleted inside a transaction, so that rolling
 * back can put it back.
 */
final class SavedRelationship
{
    final EntityInstance instance;
    final Relationship relationship;
    final EntityInstanceCollection value;

    SavedRelationship(EntityInstance instance, Relationship relationship, EntityInstanceCollection value)
    {
        this.instance = instance;
        this.relationship = relationship;
        this.value = value;
    }
}
