package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains information about relationships, entities and attributes 
 * referenced by the rules. 
 *  
 */

public final class DecisionReportNode implements Serializable
{
	/*
		contains the attribute that this node represents. null indicates that
		the node is a direct reference to an entity instance or a relationship. 
	 */
	private Attribute m_Attribute = null;

	/*
		contains the entity instance that this node belongs to.
	 */
	private EntityInstance m_EntityInstance;

	/*
		this is the list of children.
	 */
	private List<DecisionReportNode> m_Children = null;

	/*
		contains the relationship that this node represents, if any.
	 */
	private Relationship m_Relationship = null;
	
	private Relevance m_Relevance;
	
	private boolean m_Traversed; 
	
	/*
		this is the ID of the node.
	 */
	private final int m_NodeId;

	/**
	 * Root node for an entity instance: neither attribute nor relationship is set, so every text
	 * getter returns null.
	 */
	protected DecisionReportNode(int nodeId, EntityInstance rootEntityInstance)
	{
		m_NodeId = nodeId;
		m_Attribute = null;
		m_EntityInstance = rootEntityInstance;
		m_Relevance = Relevance.ALWAYS;
	}
	
	protected DecisionReportNode(int nodeId, Attribute attribute, EntityInstance entityInstance, Relevance r) 
	{
		m_NodeId = nodeId;
		m_Attribute = attribute;
		m_EntityInstance = entityInstance;
		m_Relevance = r;
	}

	/**
	 * Relationship nodes leave m_Attribute null, so addChild skips the attribute duplicate rules
	 * and checks them only with contains.
	 */
	protected DecisionReportNode(int nodeId, Relationship relationship, EntityInstance entityInstance) 
	{
		m_NodeId = nodeId;
		m_EntityInstance = entityInstance;
		m_Relationship = relationship;
		m_Relevance = Relevance.ALWAYS;
	}
	
	/** Root node numbered and kept by the node set of a decision report. */
	DecisionReportNode(DecisionReportNodeSet nodeSet, EntityInstance rootEntityInstance)
	{
		this(nodeSet.size(), rootEntityInstance);
		nodeSet.addEntry(this);
	}

	DecisionReportNode(DecisionReportNodeSet nodeSet, Attribute attribute, EntityInstance entityInstance, Relevance r)
	{
		this(nodeSet.size(), attribute, entityInstance, r);
		nodeSet.addEntry(this);
	}

	DecisionReportNode(DecisionReportNodeSet nodeSet, Relationship relationship, EntityInstance entityInstance)
	{
		this(nodeSet.size(), relationship, entityInstance);
		nodeSet.addEntry(this);
	}

	/** How many places of the report refer to this node (a node may be reached more than once). */
	private int m_ReferenceCount;

	private List m_ContributingAttributes;

	void addReference()
	{
		m_ReferenceCount++;
	}

	int getReferenceCount()
	{
		return m_ReferenceCount;
	}

	/** The attributes that contributed to an inferred relationship shown by this node. */
	void addContributingAttributes(List attributes)
	{
		if (m_ContributingAttributes == null)
		{
			m_ContributingAttributes = new ArrayList();
		}
		m_ContributingAttributes.addAll(attributes);
	}

	public List getContributingAttributes()
	{
		return m_ContributingAttributes == null ? Collections.emptyList() : Collections.unmodifiableList(m_ContributingAttributes);
	}

	public int getNodeId() 
	{
		return m_NodeId;
	}

	/**
	 * A node stays a leaf until its first addChild; an empty list is never stored.
	 */
	public boolean isLeaf() 
	{
		return m_Children == null;
	}
	
	/**
	 * The returned list is a read-only view, so later addChild calls show through it.
	 */
	public List<DecisionReportNode> getChildren()
	{
		if (m_Children == null)
		{
			return Collections.emptyList();
		}
		else
		{
			return Collections.unmodifiableList(m_Children);
		}
	} 
	
	boolean isTraversed()
	{
		return m_Traversed;
	}
	
	void markTraversed()
	{
		m_Traversed = true;
	}

	public Attribute getAttribute() 
	{
		return m_Attribute;
	}

	public EntityInstance getEntityInstance() 
	{
		return m_EntityInstance;
	}

	public Relationship getRelationship() 
	{
		return m_Relationship;
	}

	public YearMonthDay getStartRelevance() 
	{
		return m_Relevance.getStartDate();
	}
	
	public YearMonthDay getEndRelevance() 
	{
		return m_Relevance.getEndDate();
	}

	public String getAttributeText() 
	{
		if (m_Attribute != null)
		{
			return m_Attribute.getSubstitutedText(m_EntityInstance, SentenceForm.CURRENT);
		}
		return null;
	}

	public String getRelationshipText() 
	{
		if (m_Relationship != null)
		{
			return m_Relationship.getSubstitutedText(m_EntityInstance);
		}
		return null;
	}
	
	public String getCurrentText()
	{
		// Attribute text wins when both are set.
		if (m_Attribute != null)
		{
			return m_Attribute.getSubstitutedText(m_EntityInstance, SentenceForm.CURRENT);
		}
		else if (m_Relationship != null)
		{
			return m_Relationship.getSubstitutedText(m_EntityInstance);
		}
		return null;
	}

	/** internal use - adds a child node, returns false if it was rejected as a duplicate */
	
	boolean addChild(DecisionReportNode child)
	{
		if (m_Children == null)
		{
			m_Children = new ArrayList<DecisionReportNode>(5); 
			m_Children.add(child);
			return true;
		}
		else
		{
			//check for duplication. The rules are:
			// * If the child does not have a start relevance (i.e. ALWAYS)
			//   then reject it if a node for the same attribute and entity
			//   instance already exists
			// * If the new one has a relevance, it replaces an existing node
			//   for the same attribute and entity instance without a relevance. 
			if (child.getAttribute() != null)
			{
				if (child.getStartRelevance() == null)
				{
					for (int i=0; i<m_Children.size(); i++)
					{
						DecisionReportNode candidate = m_Children.get(i);
		
						//reject if a reference to this node is already in the list
						Attribute candidateAttr = candidate.getAttribute();
						// Matches compare attribute and entity instance by reference, not by
						// equals.
						if ( (candidateAttr == child.getAttribute()) && (candidate.getEntityInstance() == child.getEntityInstance()) )
						{
							return false;
						}
					}
				}
				else
				{
					// Only an ALWAYS node is replaced. If the existing node has its own start
					// relevance, the new one is also appended, so one attribute can have several
					// dated children.
					for (int i=0; i<m_Children.size(); i++)
					{
						DecisionReportNode candidate = m_Children.get(i);
						Attribute candidateAttr = candidate.getAttribute();
						if ( (candidateAttr == child.getAttribute()) && (candidate.getEntityInstance() == child.getEntityInstance())
								&& (candidate.getStartRelevance() == null) )
						{
							//replace the existing ALWAYS one with the new one
							m_Children.remove(i);
							// The replacement goes to the end of the list, not the old index, and
							// the first match ends the search.
							m_Children.add(child);
							return true;
						}
					}
				}
			}
			// Reached by relationship nodes, by ALWAYS children with no match, and by dated
			// children with no ALWAYS match. This class does not override equals, so contains only
			// rejects the very same node object.
			if (! m_Children.contains(child))
			{
				m_Children.add(child);
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	private RuleTagCollection m_RuleTags;
	/** 
	 * internal use 
	 *  */
	protected void setRuleTags(RuleTagCollection tags)
	{
		m_RuleTags = tags;
	}
	
	public List<RuleTag> getRuleTags()
	{
		if (m_RuleTags != null)
		{
			return m_RuleTags.getRuleTags();
		}
		else 
		{
			return Collections.emptyList();
		}
	}

	private static final long serialVersionUID = 6214419916057902593L;

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer("DecisionReportNode[");
		b.append("id="); b.append(m_NodeId);
				
		if (m_Relationship != null) {
			b.append(" rel="); b.append(m_Relationship);
		}
		if (m_Attribute != null) {
			b.append(" attr="); b.append(m_Attribute);
		}
		b.append("]");
		return b.toString();
	}
	
}
