/*
 * Holds one entity name and the set of attribute names to export for it. SessionExporter asks this
 * set, through getAttribute, whether an attribute that is known but not user set should be
 * written. Equality and hashing depend on both the name and the attribute set.
 */
package com.oracle.determinations.siebel.io.session.exporter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class SessionEntity implements Serializable {

    private final String m_Name;
    private final Set m_Attributes;
    private static final long serialVersionUID = 1521080518738046921L;

    public SessionEntity(String name) {
        // Rejecting a null name lets toString, equals and hashCode use m_Name without a check.
        if (name == null) {
            throw new NullPointerException("Entity name must not be null");
        }
        m_Name = name;
        // A HashSet keeps one entry however often a name is added, and prints in no fixed order in
        // toString.
        m_Attributes = new HashSet();
    }

    public String getName() {
        return m_Name;
    }

    public void addAttribute(String name) {
        m_Attributes.add(name);
    }

    /**
     * Tests membership only: true when the name was previously passed to addAttribute.
     */
    public boolean getAttribute(String name) {
        return m_Attributes.contains(name);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SessionEntity ");
        sb.append("{ Name = '").append(m_Name).append('\'');
        sb.append(", m_Attributes = ").append(m_Attributes);
        sb.append('}');
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        SessionEntity entity = (SessionEntity) o;
        if (!m_Attributes.equals(entity.m_Attributes)) {
            return false;
        }
        if (!m_Name.equals(entity.m_Name)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same two fields that equals compares, as 31 times the name hash plus the set
     * hash. The value changes as attributes are added, so an instance should not be mutated while
     * it is a key in a hash collection.
     */
    public int hashCode() {
        int result;
        result = m_Name.hashCode();
        result = 31 * result + m_Attributes.hashCode();
        return result;
    }

}
