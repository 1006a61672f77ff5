/*
 * Records one user-set attribute value so that a session transaction can undo it. Rollback finds
 * the instance again by entity and identifier and sets the stored restore value back. Commit does
 * nothing.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RollbackException;

/**
 * A user-set attribute value; rolling back sets the value that was user-set before (null when the
 * value was not user-set).
 */
final class AttributeChangeOperation implements Operation
{
    private final Attribute m_Attribute;
    private final Entity m_Entity;
    private final int m_InstanceId;
    private final Object m_RestoreValue;

    AttributeChangeOperation(Attribute attr, EntityInstance inst, Object restoreValue)
    {
        m_Attribute = attr;
        // Keeps the entity and identifier instead of the instance, so rollback looks the instance
        // up in the session it is given.
        m_Entity = inst.getEntity();
        m_InstanceId = inst.getIdentifier();
        m_RestoreValue = restoreValue;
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
        // A missing instance throws RollbackException rather than being skipped.
        if (inst == null)
        {
            throw new RollbackException("Can not undo the change of attribute \"" + m_Attribute.getName()
                + "\". The entity instance does not exist: " + m_InstanceId);
        }
        m_Attribute.setValue(inst, m_RestoreValue);
    }

    @Override
    public void commit(Session session)
    {
    }
}
