/*
 * Records an entity instance created inside a transaction, keyed by entity and instance id, so
 * that rollback can find it in the session and delete it while commit leaves it in place.
 */
package com.oracle.determinations.engine;

/**
 * An instance created inside a transaction; rolling back deletes it again.
 */
final class AddEntityInstanceOperation implements Operation
{
    private final Entity m_Entity;
    private final int m_InstanceId;
    private final int m_ParentInstanceId;

    AddEntityInstanceOperation(Entity entity, int instanceId, int parentInstanceId)
    {
        m_Entity = entity;
        m_InstanceId = instanceId;
        m_ParentInstanceId = parentInstanceId;
    }

    @Override
    public String getSourceEntityName()
    {
        // The source is the parent entity when there is one, so it pairs with the parent instance
        // id returned below.
        return m_Entity.getParentEntity() != null ? m_Entity.getParentEntity().getName() : m_Entity.getName();
    }

    @Override
    public int getSourceEntityInstanceId()
    {
        return m_ParentInstanceId;
    }

    @Override
    public void rollback(Session session)
    {
        EntityInstance inst = session.getEntityInstanceById(m_Entity, m_InstanceId);
        // If the instance is no longer found, rollback does nothing and requests no think.
        if (inst != null)
        {
            session.deleteEntityInstanceInternal(inst);
            session.requireThink();
        }
    }

    /**
     * Committing needs no work, because the instance already exists in the session.
     */
    @Override
    public void commit(Session session)
    {
    }
}
