package com.oracle.determinations.remote;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A decision report constructs a tree of instances of the DecisionReportNodeData object.
 */
public final class DecisionReportNodeData implements Serializable {
    private static final long serialVersionUID = 6402203190172375723L;

    private final EntityInstanceData m_EntityInstance;
    private final DecisionReportNodeType m_NodeType;
    private final String m_NodeItemName;
    private final YearMonthDay m_StartRelevance;
    private final YearMonthDay m_EndRelevance;
    private final String m_Identifier;
    private final List m_ChildNodes;

    /**
     * Only the node type is required. The item name may be null only for entity instance nodes.
     * The entity instance, identifier and dates are not checked.
     */
    public DecisionReportNodeData(EntityInstanceData entityInstance, DecisionReportNodeType nodeType,
                                  String nodeItemName, String identifier, YearMonthDay startRelevance,
                                  YearMonthDay endRelevance) {
        if (nodeType == null) {
            throw new IllegalArgumentException("Type of node in decision report cannot be null");
        }

        if (nodeItemName == null && nodeType != DecisionReportNodeType.EntityInstance) {
            throw new IllegalArgumentException("Name of node in decision report cannot be null");
        }

        m_EntityInstance = entityInstance;
        m_NodeType = nodeType;
        m_NodeItemName = nodeItemName;
        m_Identifier = identifier;
        m_StartRelevance = startRelevance;
        m_EndRelevance = endRelevance;
        // The capacity of 5 is only an initial size; the list grows as needed.
        m_ChildNodes = new ArrayList(5);
    }

    /**
     * Returns the identifier for this node data.
     *
     * @return The identifier for this node data.
     */
    public String getIdentifier() {
        return m_Identifier;
    }

    /**
     * Returns the latest temporal point for which this node is deemed relevant.
     *
     * @return The latest temporal point for which this node is deemed relevant.
     */
    public YearMonthDay getRelevanceEndDate() {
        return m_EndRelevance;
    }

    /**
     * Returns the earliest temporal point for which this node is deemed relevant.
     *
     * @return The earliest temporal point for which this node is deemed relevant.
     */
    public YearMonthDay getRelevanceStartDate() {
        return m_StartRelevance;
    }

    /**
     * Returns the entity instance about which this node is for.
     *
     * @return the entity instance about which this node is for.
     */
    public EntityInstanceData getEntityInstance() {
        return m_EntityInstance;
    }

    /**
     * Returns the attribute instance about which this node is for.
     *
     * @return The attribute instance about which this node is for, or null if this node is not for an attribute
     *         instance.
     */
    public AttributeInstanceData getAttributeInstance() {
        // The attribute is looked up by name on the entity instance each time, so an Attribute
        // node needs a non-null entity instance.
        if (m_NodeType != DecisionReportNodeType.Attribute) {
            return null;
        } else {
            // Returns whatever the entity instance holds under that name at call time.
            return m_EntityInstance.getAttributeInstance(m_NodeItemName);
        }
    }

    /**
     * Returns the name of the attribute that this node is for.
     *
     * @return The name of the attribute that this node is for, or null if this does not represent an attribute
     *         instance.
     */
    public String getAttributeName() {
        if (m_NodeType != DecisionReportNodeType.Attribute) {
            return null;
        } else {
            return m_NodeItemName;
        }
    }

    /**
     * Returns the name of the relationship that this node is for.
     *
     * @return The name of the relationship that this node is for, or null if this is not for a relationship instance.
     */
    public String getRelationshipName() {
        if (m_NodeType != DecisionReportNodeType.Relationship) {
            return null;
        } else {
            return m_NodeItemName;
        }
    }

    /**
     * Returns the relationship instance that this node is for.
     *
     * @return The relationship instance that this node is for, or null if this node is not for a relationship instance.
     */
    public RelationshipInstanceData getRelationshipInstance() {
        // Like the attribute case, this is a live lookup on the entity instance, which must be
        // non-null for Relationship nodes.
        if (m_NodeType != DecisionReportNodeType.Relationship) {
            return null;
        } else {
            return m_EntityInstance.getRelationshipInstance(m_NodeItemName);
        }
    }

    /**
     * Returns the type of report node represented by this node.
     *
     * @return The type of report node represented by this node.
     */
    public DecisionReportNodeType getNodeType() {
        return m_NodeType;
    }

    /**
     * Returns the child decision report nodes for this node.
     *
     * @return An unmodifiable view of the child decision report nodes.
     */
    public List getChildren() {
        // The view is read-only but live, so later addChild and clearChildren calls show through
        // it.
        return Collections.unmodifiableList(m_ChildNodes);
    }

    /**
     * Clears the child decision reports held by this class.
     */
    public void clearChildren() {
        m_ChildNodes.clear();
    }

    /**
     * Adds the specified child decision report for this node.
     *
     * @param childNodeData The child node data to add.
     */
    public void addChild(DecisionReportNodeData childNodeData) {
        // Nulls, duplicates and cycles are not checked; a node added to itself would make the tree
        // unbounded.
        m_ChildNodes.add(childNodeData);
    }
}
