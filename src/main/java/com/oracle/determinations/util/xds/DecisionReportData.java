/*
 * Describes one requested decision report: the entity instance, whether the report explains an
 * attribute or a relationship, the relevance-only flag, the date window, and the current tree of
 * report nodes. DecisionReportGenerator reads these settings and replaces the root node with a
 * freshly converted tree. Equality and hashing use the instance label, names, flag and dates but
 * not the root node, so two requests for the same report compare equal whatever tree they hold.
 */
package com.oracle.determinations.util.xds;

/**
 * Data for a decision report associated with an attribute or relationship 
 * for a particular entity instance in an XDS session.
 */

public final class DecisionReportData implements java.io.Serializable
{
	private static final long serialVersionUID = -2149626908333788521L;
	
	private final EntityInstanceData m_EntityInstanceData;
	private final String m_AttributeName;
	private final String m_RelationshipName;
	private boolean m_RelevantOnly;
	private final com.oracle.determinations.util.datetime.YearMonthDay m_RelevantStart, m_RelevantEnd;
	private DecisionReportNodeData m_RootNode;

	/**
	 * The type decides which of the two name fields is filled, and the other stays null, which
	 * getDecisionReportType relies on. EntityInstance or any other type is rejected. A root node
	 * with the same type, name and dates is created at once, so getRootNode returns null only
	 * after setRootNode(null).
	 */
	DecisionReportData(EntityInstanceData entInstData, String name, DecisionReportNodeType type, com.oracle.determinations.util.datetime.YearMonthDay relevantStart, com.oracle.determinations.util.datetime.YearMonthDay relevantEnd) {
		m_EntityInstanceData = entInstData;
		
		if(type == DecisionReportNodeType.Attribute) {
			m_AttributeName = name;
			m_RelationshipName = null;
		} else if(type == DecisionReportNodeType.Relationship) {
			m_RelationshipName = name;
			m_AttributeName = null;
		} else {
			throw new IllegalArgumentException("Cannot construct decision report data about the type " + type.getDescription());
		}
			
		m_RootNode = new DecisionReportNodeData(entInstData, type, name, relevantStart, relevantEnd);
		m_RelevantStart = relevantStart;
		m_RelevantEnd = relevantEnd;

	}

	public EntityInstanceData getEntityInstance() { return m_EntityInstanceData; }
	public String getAttributeName() { return m_AttributeName; }
	public String getRelationshipName() { return m_RelationshipName; }
	
	/**
	 * The type is derived rather than stored: because the constructor sets exactly one of the two
	 * names, a null relationship name means an attribute report.
	 */
	public DecisionReportNodeType getDecisionReportType()
	{
		if(m_RelationshipName == null) {
			return DecisionReportNodeType.Attribute;
		} else {
			return DecisionReportNodeType.Relationship;
		}
	}

	public boolean getRelevantOnly() { return m_RelevantOnly; }
	/**
	 * Changing this flag also changes the result of equals and hashCode, unlike setRootNode.
	 */
	public void setRelevantOnly(boolean relevantOnly) { m_RelevantOnly = relevantOnly; }

	public com.oracle.determinations.util.datetime.YearMonthDay getRelevantStartDate() { return m_RelevantStart; }
	public com.oracle.determinations.util.datetime.YearMonthDay getRelevantEndDate() { return m_RelevantEnd; }

	public DecisionReportNodeData getRootNode() { return m_RootNode; }
	public void setRootNode(DecisionReportNodeData value) { m_RootNode = value; }
	
	/**
	 * Entity instances are compared by instance label rather than identity, and the root node is
	 * ignored.
	 */
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof DecisionReportData)) return false;
		
		final DecisionReportData drd = (DecisionReportData)o;
		
		if(m_RelevantOnly != drd.m_RelevantOnly) return false;
		if(!m_EntityInstanceData.getInstanceLabel().equals(drd.m_EntityInstanceData.getInstanceLabel())) return false;
		if( m_AttributeName != null ? !m_AttributeName.equals(drd.m_AttributeName) : drd.m_AttributeName != null) return false;
		if( m_RelationshipName != null ? !m_RelationshipName.equals(drd.m_RelationshipName) : drd.m_RelationshipName != null) return false;
		// The relevance dates are dereferenced without a null check, so equals expects this
		// report's start and end dates to be set.
		if(!m_RelevantStart.equals(drd.m_RelevantStart)) return false;

		if(!m_RelevantEnd.equals(drd.m_RelevantEnd)) return false;
		
		return true;
	}
	
	/**
	 * Combines the same fields as equals using the multiply-by-31 scheme. The two steps that add 0
	 * only multiply the running value. The root node is left out, so replacing the tree does not
	 * change the hash.
	 */
	public int hashCode() {
		int result = m_EntityInstanceData.getInstanceLabel().hashCode();
		result = 31 * result + (m_AttributeName != null ? m_AttributeName.hashCode() : 0);
		result = 31 * result + (m_RelationshipName != null ? m_RelationshipName.hashCode() : 0);
		result = 31 * result + 0;
		result = 31 * result + (m_RelevantOnly ? 1 : 0);
		result = 31 * result + 0;
		result = 31 * result + m_RelevantStart.hashCode();
		result = 31 * result + m_RelevantEnd.hashCode();
		return result;
	}
	
}
