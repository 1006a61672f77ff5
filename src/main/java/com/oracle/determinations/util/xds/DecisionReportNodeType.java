/*
 * Type-safe enumeration of the three decision report node kinds (attribute, relationship and
 * entity instance). Each kind is a shared constant compared by reference throughout the package.
 */
package com.oracle.determinations.util.xds;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;

/**
 * Distinguishes the different types of nodes that can occur in
 * a decision report.
 */

public final class DecisionReportNodeType implements java.io.Serializable
{
	private static final long serialVersionUID = 5759468231056488722L;

	private final String m_Description;

	/**
	 * Private, so the three constants are the only instances apart from those created by
	 * deserialization.
	 */
	private DecisionReportNodeType(String description)
	{
		m_Description = description;
	}

	public String getDescription() { return m_Description; }

	public String toString() { return "DecisionReportNodeType {" + m_Description + '}'; }

	/////////////////////////////////////////////

	public static final DecisionReportNodeType Attribute = new DecisionReportNodeType("attribute");
	public static final DecisionReportNodeType Relationship = new DecisionReportNodeType("relationship");
	public static final DecisionReportNodeType EntityInstance = new DecisionReportNodeType("entityinstance");

	/**
	 * Deserialization creates a new object, so readResolve swaps it for the constant with the same
	 * description. Without this, checks such as type == Attribute would fail after a round trip.
	 * Any other description raises InvalidObjectException.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		if(m_Description.equals(Attribute.m_Description)) return Attribute;
		if(m_Description.equals(Relationship.m_Description)) return Relationship;
		if(m_Description.equals(EntityInstance.m_Description)) return EntityInstance;
		else throw new InvalidObjectException("Unknown enumeration value deserialized");
	}

}
