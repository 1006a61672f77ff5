/*
 * Holds one node of a converted decision report: a typed reference to an attribute, relationship
 * or entity instance of an EntityInstanceData, with its relevance window and an ordered list of
 * child nodes. The typed getters return null unless the node type matches. The instance getters
 * resolve the live AttributeInstanceData or RelationshipInstanceData by name at call time.
 */
package com.oracle.determinations.util.xds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Individual node data for a decision report associated with an attribute or
 * relationship for a particular entity instance in an XDS session.
 */

public final class DecisionReportNodeData implements java.io.Serializable
{
	private static final long serialVersionUID = 6402203190172375723L;
	
	private final EntityInstanceData m_EntityInstance;
	private final DecisionReportNodeType m_NodeType;
	private final String m_NodeItemName;
	private final com.oracle.determinations.util.datetime.YearMonthDay m_StartRelevance;
	private final com.oracle.determinations.util.datetime.YearMonthDay m_EndRelevance;
	private final List m_ChildNodes;
	
	/**
	 * Name and type are required; the entity instance and the relevance dates are stored without
	 * checks and may be null.
	 */
	public DecisionReportNodeData(	final EntityInstanceData entityInstance, 
																final DecisionReportNodeType nodeType, 
																final String nodeItemName,
																final com.oracle.determinations.util.datetime.YearMonthDay startRelevance,
																final com.oracle.determinations.util.datetime.YearMonthDay endRelevance
																)
	{
		if (nodeItemName == null) {
			throw new IllegalArgumentException("Name of node in decision report cannot be null");
		}
		if (nodeType == null) {
			throw new IllegalArgumentException("Type of node in decision report cannot be null");
		}
		m_EntityInstance = entityInstance;
		m_NodeType = nodeType;
		m_NodeItemName = nodeItemName;
		m_StartRelevance = startRelevance;
		m_EndRelevance = endRelevance;

		m_ChildNodes = new ArrayList(5);
	}
	
	public com.oracle.determinations.util.datetime.YearMonthDay getRelevanceEndDate() {
		return m_EndRelevance;
	}

	public com.oracle.determinations.util.datetime.YearMonthDay getRelevanceStartDate() {
		return m_StartRelevance;
	}

	public EntityInstanceData getEntityInstance()
	{
		return m_EntityInstance;
	}

	/**
	 * Resolves the attribute instance by name on every call, so the result reflects later changes
	 * to the entity instance. Nodes of any other type get null, as with the other typed getters
	 * below on a type mismatch.
	 */
	public AttributeInstanceData getAttributeInstance() {
		if(m_NodeType != DecisionReportNodeType.Attribute) { return null; }
		return m_EntityInstance.getAttributeInstance(m_NodeItemName);
	}

	public String getAttributeName() {
		if(m_NodeType != DecisionReportNodeType.Attribute) { return null; }
		return m_NodeItemName;
	}

	public String getRelationshipName() {
		if(m_NodeType != DecisionReportNodeType.Relationship) { return null; }
		return m_NodeItemName;
	}
	
	public RelationshipInstanceData getRelationshipInstance() {
		if(m_NodeType != DecisionReportNodeType.Relationship) { return null; }
		return m_EntityInstance.getRelationshipInstance(m_NodeItemName);
	}
	
	public DecisionReportNodeType getNodeType() { return m_NodeType; }


	/**
	 * Callers get a read-only view, so addChild is the only way to change the list.
	 */
	public List getChildren() { return Collections.unmodifiableList(m_ChildNodes); }
	
	/**
	 * Appends without a duplicate check. The same child object may sit under several parents, as
	 * DecisionReportGenerator shares nodes that are reached twice.
	 */
	public void addChild(final DecisionReportNodeData childNodeData)
	{
		m_ChildNodes.add(childNodeData);
	}
}
