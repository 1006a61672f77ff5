/*
 * Records the old containment-complete flag of one instance for one contained entity, so that a
 * transaction can restore it. Rollback finds the instance by entity and identifier, and commit
 * does nothing.
 */
package com.oracle.determinations.engine;

/**
 * A change of an instance's containment completeness flag; rolling back restores the old flag.
 */
final class ContainmentCompletenessOperation implements Operation
{
    private final Entity m_Entity;
    private final int m_InstanceId;
    private final Entity m_ContainedEntity;
    private final boolean m_OldComplete;

    ContainmentCompletenessOperation(EntityInstance inst, Entity containedEntity, boolean oldComplete)
    {
        m_Entity = inst.getEntity();
        m_InstanceId = inst.getIdentifier();
        m_ContainedEntity = containedEntity;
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
        // An instance that can no longer be found is skipped silently, with no error.
        if (inst != null)
        {
            inst.markContainmentCompleteInternal(m_OldComplete, m_ContainedEntity);
            // Marks the session as needing to think again once the flag is restored.
            session.requireThink();
        }
    }

    @Override
    public void commit(Session session)
    {
    }
}
