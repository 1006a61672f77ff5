/*
 * Records the deletion of an entity instance so a session can undo or finalise it. Construction
 * marks the instance deleted. Rollback re-attaches it to its parent, found again by the saved
 * parent id, restores each saved relationship value and then marks it restored. Commit invalidates
 * it.
 */
package com.oracle.determinations.engine;

import java.util.List;

/**
 * Operation corresponding to deletion of an <code>EntityInstance</code>. Invalidates the deleted entityInstance on commit and remains valid on rollback.
 */
final class DeleteEntityInstanceOperation
        implements Operation {
    
    private final EntityInstance deletedInstance;
    
    private final Entity         deleteEntity;
    
    private final int            parentEntityInstanceId;
    
    private final List<SavedRelationship> oldRels;
    
    public DeleteEntityInstanceOperation(EntityInstance deletedInstance, int parentEntityInstanceId, List<SavedRelationship> oldRels) {
        // The instance is flagged as soon as the operation is created, before any commit or
        // rollback.
        deletedInstance.markDeleted();
        this.deletedInstance = deletedInstance;
        deleteEntity = deletedInstance.getEntity();
        this.parentEntityInstanceId = parentEntityInstanceId;
        this.oldRels = oldRels;
    }
    
    @Override
    public String getSourceEntityName() {
        // The source is the parent side, matching the parent instance id returned below.
        return deleteEntity.getParentEntity().getName();
    }
    
    @Override
    public int getSourceEntityInstanceId() {
        return parentEntityInstanceId;
    }
    
    @Override
    public void rollback(Session session) {
        EntityInstance parent = session.getEntityInstanceById(deleteEntity.getParentEntity(), parentEntityInstanceId);
        // Re-attaching first means the instance is back in the session before its relationships
        // are set again.
        session.attachInstance(deletedInstance, parent);
        
        for (SavedRelationship rel : oldRels) {
            rel.instance.setRelationship(rel.relationship, rel.value);
        }
        deletedInstance.markRestored();
    }
    
    @Override
    public void commit(Session session) {
        deletedInstance.invalidate();
    }
}
