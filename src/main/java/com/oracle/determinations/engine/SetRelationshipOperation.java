/*
 * Records the value a relationship held for one source instance before a user set it, so that
 * rollback can restore it. The previous value is kept either as a collection or as target bytes
 * plus a completeness object, which rollback rebuilds into an EntityInstanceSet for the
 * relationship's target entity. Rollback finds the instance again by entity and id in the given
 * session, throws RollbackException if it is gone, sets the old value back and then calls
 * requireThink. Commit does nothing.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RollbackException;

/**
 * A user-set relationship value; rolling back puts the previous value back.
 */
final class SetRelationshipOperation implements Operation
{
    private final Relationship m_Relationship;
    private final Entity m_Entity;
    /**
     * Only the entity and id are kept, not the instance, so rollback looks the instance up in
     * whichever session it is given.
     */
    private final int m_InstanceId;
    private final EntityInstanceCollection m_OldValue;
    private final byte[] m_OldTargets;
    private final Object m_OldComplete;

    SetRelationshipOperation(Relationship rel, EntityInstance source, EntityInstanceCollection oldValue)
    {
        m_Relationship = rel;
        m_Entity = source.getEntity();
        m_InstanceId = source.getIdentifier();
        m_OldValue = oldValue;
        m_OldTargets = null;
        m_OldComplete = null;
    }

    /**
     * The previous value as target bytes by instance id (RelationshipRegistry's encoding) and its
     * completeness.
     */
    SetRelationshipOperation(Relationship rel, EntityInstance source, byte[] oldTargets, Object oldComplete)
    {
        m_Relationship = rel;
        m_Entity = source.getEntity();
        m_InstanceId = source.getIdentifier();
        m_OldValue = null;
        m_OldTargets = oldTargets;
        m_OldComplete = oldComplete;
    }

    @Override
    public String getSourceEntityName()
    {
        return m_Entity.getName();
    }

    @Override
    public int getSourceEntityInstanceId()
    {
        return m_InstanceId;
    }

    @Override
    public void rollback(Session session)
    {
        EntityInstance inst = session.getEntityInstanceById(m_Entity, m_InstanceId);
        if (inst == null)
        {
            throw new RollbackException("Can not undo the change of relationship \"" + m_Relationship.getName()
                + "\". The entity instance does not exist: " + m_InstanceId);
        }
        EntityInstanceCollection value = m_OldValue;
        // When neither stored form is set, the old value stays null and null is passed to
        // setRelationship.
        if (value == null && (m_OldTargets != null || m_OldComplete != null))
        {
            value = new EntityInstanceSet(session, m_Relationship.getTargetEntity(), m_OldTargets, m_OldComplete);
        }
        inst.setRelationship(m_Relationship, value);
        session.requireThink();
    }

    @Override
    public void commit(Session session)
    {
    }
}
