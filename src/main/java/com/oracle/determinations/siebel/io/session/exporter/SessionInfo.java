/*
 * Holds session entities in a map keyed by entity name. createEntity returns the entity already
 * stored under a name, or creates and stores a new one, while getEntity only looks one up.
 * Equality and hash code come from that map alone, so two instances with equal entries under the
 * same names are equal.
 */
package com.oracle.determinations.siebel.io.session.exporter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the contents of a session as a java object graph of entities, keyed by entity name.
 */
public final class SessionInfo implements Serializable
{
    private final Map<String,SessionEntity> m_Entities = new HashMap<String,SessionEntity>();

    public SessionEntity createEntity(String entityName)
    {
        // A repeated name returns the stored instance unchanged, so callers creating the same name
        // twice share one entity.
        if(m_Entities.containsKey(entityName)) return m_Entities.get(entityName);

        SessionEntity entity = new SessionEntity(entityName);
        m_Entities.put(entityName, entity);
        return entity;
    }

    public SessionEntity getEntity(String entityName)
    {
        // Returns null for a name that was never created.
        return m_Entities.get(entityName);
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("SessionInfo ");
        sb.append("{Entities = ").append(m_Entities);
        sb.append('}');
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final SessionInfo sessionInfo = (SessionInfo) o;

        return m_Entities.equals(sessionInfo.m_Entities);
    }

    public int hashCode()
    {
        return m_Entities.hashCode();
    }

    private static final long    serialVersionUID =
            -8697512237453937247L;
}
