package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Question;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.local.eval.Relevance;
import com.oracle.determinations.engine.local.temporal.ChangePointDate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents and stores information about a node in a decision report tree,
 * and provides the methods used by the local implementation to construct a
 * Decision Report.
 *
 */
public final class LocalDecisionReportNode
    implements Serializable, DecisionReportNode {
    /**
     * Null marks an entity-instance or relationship node; getQuestion, getAttributeText and
     * getCurrentText all test this first.
     */
    private LocalAttribute m_Attribute = null;
    private LocalEntityInstance m_EntityInstance;
    /**
     * Stays null until the first addChild, and addChild never empties it again, so a node that has
     * gained a child is never a leaf afterwards.
     */
    private List m_Children = null;
    private List m_ContributingAttributes = null;
    private LocalRelationship m_Relationship = null;
    private Relevance m_Relevance;
    private int m_References = 0;
    private final int m_NodeId;
    private final DecisionReportNodeSet m_NodeSet;

  /**
   * Creates an entity instance node.
   */
    protected LocalDecisionReportNode(DecisionReportNodeSet nodeSet, LocalEntityInstance instance) {
        m_NodeSet = nodeSet;
        // The node set assigns the id while registering the node, so each constructed node is
        // added to its set exactly once.
        m_NodeId = nodeSet.addEntry(this);
        m_Attribute = null;
        m_EntityInstance = instance;
        // Entity-instance nodes carry no relevance dates; the start and end relevance getters
        // defer to Relevance.ALWAYS.
        m_Relevance = Relevance.ALWAYS;
    }

    protected LocalDecisionReportNode(DecisionReportNodeSet nodeSet, LocalAttribute attr,
                                      LocalEntityInstance instance, Relevance relevance) {
        m_NodeSet = nodeSet;
        m_NodeId = nodeSet.addEntry(this);
        m_Attribute = attr;
        m_EntityInstance = instance;
        m_Relevance = relevance;
    }

    protected LocalDecisionReportNode(DecisionReportNodeSet nodeSet, Relationship rel,
                                      LocalEntityInstance instance) {
        m_NodeSet = nodeSet;
        m_NodeId = nodeSet.addEntry(this);
        m_EntityInstance = instance;
        m_Relationship = (LocalRelationship) rel;
        m_Relevance = Relevance.ALWAYS;
    }
    
    public int getNodeId(){
    	return m_NodeId;
    }

  /**
   * Returns true if this is a leaf node in the decision report.
   */
    public boolean isLeaf() {
        return (m_Children == null);
    }

  /**
   * Returns the child nodes of this node in the decision report. Empty
   * list if this is a leaf node.
   */
    public List getChildren() {
        if (m_Children == null) {
            return Collections.EMPTY_LIST;
        }
        // A read-only view, so callers see children added later but cannot change the list.
        return Collections.unmodifiableList(m_Children);
    }

  /**
   * Returns the attribute associated with this decision report node, or null
   * if an Entity Instance node.
   */
    public Attribute getAttribute() {
        return m_Attribute;
    }

  /**
   * Returns the entity instance associated with this node, or its owning
   * entity instance if this is an Attribute node.
   */
    public EntityInstance getEntityInstance() {
        return m_EntityInstance;
    }

  /**
   * Returns the relationship for this node, if it's a relationship node
   */
    public Relationship getRelationship() {
        return m_Relationship;
    }

  /**
   * Returns the start relevance date, if any, for this node
   */

    public ChangePointDate getStartRelevance() {
        return m_Relevance.getStartDate();
    }

  /**
   * Returns the end relevance date, if any, for this node
   */

    public ChangePointDate getEndRelevance() {
        return m_Relevance.getEndDate();
    }

  /**
   * Returns a Question for the attribute or relationship at this node, or
   * null if the node has neither.
   */
    public Question getQuestion() {
        // An attribute takes precedence over a relationship; each call builds a new question
        // object.
        if (m_Attribute == null) {
            if (m_Relationship == null) {
                return null;
            } else {
                return new LocalQuestion(m_EntityInstance, m_Relationship);
            }
        }
        return new LocalQuestion(m_Attribute, m_EntityInstance);
    }

  /**
   * Returns the substituted text for the attribute associated with this node,
   * if there is one, or null otherwise.
   */
    public String getAttributeText() {
        if (m_Attribute != null) {
            return m_Attribute.getSubstitutedText(m_EntityInstance, SentenceForm.CURRENT);
        }
        return null;
    }

    public String getRelationshipText() {
        if (m_Relationship != null) {
            return m_Relationship.getSubstitutedText(m_EntityInstance);
        }
        return null;
    }

  /**
   * Returns the contributing answer attributes for this node, or an empty
   * list if none have been added.
   */
    public List getContributingAttributes() {
        if (m_ContributingAttributes == null) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList(m_ContributingAttributes);
    }

  /**
   * Returns the number of times this node is used within the decision report.
   */
    public int getReferenceCount() {
        return m_References;
    }

  /**
   * Returns the substituted text for this node in its current
   * context.
   */
    public String getCurrentText() {
        if (m_Attribute != null) {
            return m_Attribute.getSubstitutedText(m_EntityInstance, SentenceForm.CURRENT);
        } else if (m_Relationship != null) {
            return m_Relationship.getSubstitutedText(m_EntityInstance);
        } else {
            return null;
        }
    }

  //
  // the following package-private methods are used to build the
  // decision report
  //

  /**
   * This method adds to the node's reference count to indicate that it is
   * referred to more than once in this report.
   */
    void addReference() {
        m_References++;
    }

    void removeReference() {
        m_References--;
        if (m_References < 0) {
            throw new IllegalStateException("unable to decrement reference count below 0");
        }
    }

  /**
   * This method adds a child node to the set of child nodes for this node.
   */
    boolean addChild(LocalDecisionReportNode node) {
        // The first child is added without any duplicate checks.
        if (m_Children == null) {
            m_Children = new ArrayList();
            m_Children.add(node);
            return true;
        } else if (node.getAttribute() != null) {
            // Only the start date is used to tell whether a node has relevance information.
            if (node.getStartRelevance() == null) {
                // if there is no relevance information for this node, then
                // see if a node already exists within the children for the
                // same entity instance and attribute, and if so, return since
                // the child should be ignored
                for (int i = 0; i < m_Children.size(); i++) {
                    LocalDecisionReportNode existingNode = (LocalDecisionReportNode) m_Children.get(i);
                    // Attribute and instance are compared by identity, not equals.
                    if (existingNode.getAttribute() == node.getAttribute() &&
                        existingNode.getEntityInstance() == node.getEntityInstance()) {
                        return false;
                    }
                }
            } else {
                // if there is relevance information, look for an existing
                // node for the same entity instance and attribute *without*
                // relevance information, and if found, replace it with the
                // new node after decrementing its reference
                for (int i = 0; i < m_Children.size(); i++) {
                    LocalDecisionReportNode existingNode = (LocalDecisionReportNode) m_Children.get(i);
                    if (existingNode.getAttribute() == node.getAttribute() &&
                        existingNode.getEntityInstance() == node.getEntityInstance()) {
                        if (existingNode.getStartRelevance() == null) {

                            // The replacement goes to the end of the list, not the old position,
                            // and the replaced node loses one reference.
                            m_Children.remove(i);
                            existingNode.removeReference();
                            m_Children.add(node);
                            return true;
                        }
                    }
                }
            }
        }
        // Relationship and instance nodes, and attribute nodes with relevance but no
        // relevance-less match, are only deduplicated here. Two nodes for the same attribute and
        // instance, both with relevance, can therefore both be kept.
        if (!m_Children.contains(node)) {
            m_Children.add(node);
            return true;
        }
        return false;
    }

  /**
   * This method adds one or more contributing answer attributes for this node.
   */
    void addContributingAttributes(List contributingAttributes) {
        if (m_ContributingAttributes == null) {
            if (!contributingAttributes.isEmpty()) {
                // The first non-empty list is adopted as is, not copied. Later calls add into it,
                // so that list must be mutable and its owner sees the additions. An empty first
                // list leaves the field null, and duplicates already in the first list stay.
                m_ContributingAttributes = contributingAttributes;
            }
        } else {
            int attCount = contributingAttributes.size();
            for (int i = 0; i < attCount; i++) {
                Object attr = contributingAttributes.get(i);
                // Merging skips attributes already present, using equals.
                if (!m_ContributingAttributes.contains(attr)) {
                    m_ContributingAttributes.add(attr);
                }
            }
        }
    }

    public String toString() {
        StringBuffer b = new StringBuffer("LocalDecisionReportNode[");
        b.append("id=");
        b.append(m_NodeId);
        if (m_Relationship != null) {
            b.append(" rel=");
            b.append(m_Relationship);
        }
        if (m_Attribute != null) {
            b.append(" attr=");
            b.append(m_Attribute);
        }
        b.append("]");
        return b.toString();
    }

    /** The serial version UID. */
    private static final long serialVersionUID = 6214419916057902593L;

}
