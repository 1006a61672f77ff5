/*
 * Defines a closed set of three decision report node kinds as shared constants, in the style of a
 * type-safe enumeration. The constructor is private, so only these constants exist, and
 * deserialization maps each incoming copy back to its matching constant.
 */
package com.oracle.determinations.remote;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class DecisionReportNodeType implements Serializable
{
    private static final long serialVersionUID = 5759468231056488722L;
    
    /**
     * Describes the type of nodes that can be decision report nodes
     */
    private final String m_Description;
    
    private DecisionReportNodeType(String description)
    {
        m_Description = description;
    }
    
    /**
     * The <code>getDescription</code> returns a string description of the current decision report node. 
     * 
     * @return The description of the current node.
     */
    public String getDescription()
    {
        return m_Description;
    }
    
    @Override
    public String toString() 
    {
        return "DecisionReportNodeType {" + m_Description + '}';
    }

    /**
     * These three constants are the only instances this class creates, and readResolve matches
     * against their descriptions.
     */
    public static final DecisionReportNodeType Attribute = new DecisionReportNodeType("attribute");
    public static final DecisionReportNodeType Relationship = new DecisionReportNodeType("relationship");
    public static final DecisionReportNodeType EntityInstance = new DecisionReportNodeType("entityinstance");

    private Object readResolve() throws ObjectStreamException 
    { 
        // Matching by description swaps a deserialized copy for the canonical constant, so
        // identity checks such as == Attribute still hold.
        if (m_Description.equals(Attribute.m_Description))
        {
            return Attribute;
        }
        else if (m_Description.equals(Relationship.m_Description))
        {
            return Relationship;
        }
        else if (m_Description.equals(EntityInstance.m_Description))
        {
            return EntityInstance;
        }
        // Any other description is rejected, so deserialization never yields a fourth instance.
        throw new InvalidObjectException("Unknown enumeration value deserialized");
    }
}
