package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;

/**
 The <code>AssessAttributeDecisionNode</code> class encapsulates a decision node within the
 determination graph that represents an attribute.
 */
public final class AssessAttributeDecisionNode extends AssessDecisionNode
{
  private String attrId;
  private String infType;
  private Object val = null;
  private byte type;

  /**
   * Everything here is read from the report node's attribute and entity instance when the node is
   * built.
   */
  AssessAttributeDecisionNode(DecisionReportNode node) {
    super(AssessDecisionNode.makeNodeId(node), node.getAttributeText(),
      new AssessEntityInstanceIdentifier(node.getEntityInstance().getEntity().getName(), 
      node.getEntityInstance().getName()), node.getEntityInstance().isHypothetical(), node.getAttribute().isInferred(node.getEntityInstance()),
      node.getStartRelevance(), node.getEndRelevance(), node.getAttribute().getProperties());
    
    Attribute attr = node.getAttribute();
    EntityInstance inst = node.getEntityInstance();
    
    attrId = attr.getName();
    InferencingType infType = attr.getInferencingType();
    // Any inferencing type other than goal, base-level or intermediate is reported as stand-alone.
    if (infType == InferencingType.GOAL_ATTR)
      this.infType = INF_TYPE_GOAL;
    else if (infType == InferencingType.BASE_LEVEL_ATTR)
      this.infType = INF_TYPE_BASE;
    else if (infType == InferencingType.INTERMEDIATE_ATTR)
      this.infType = INF_TYPE_INTERMEDIATE;
    else
      this.infType = INF_TYPE_STANDALONE;
  
    this.isInferred = attr.isInferred(inst);
    // The node holds the value read at construction. It is null when the value is unknown.
    this.val = attr.getValue(inst);
    this.type = attr.getValueType();
  }
  
    /**
   Returns the id of the entity attribute represented by this node
   * @returns the attribute id of the entity represented by this decision node.
   */  
  public String getAttributeId() {
    return attrId;
  }

  /**
  Indicates the type of inferencing the attribute associated with this node participates in.
  */
  public static String INF_TYPE_BASE = "base-level";
  /**
  Indicates the type of inferencing the attribute associated with this node participates in.
  */
  public static String INF_TYPE_GOAL = "goal";
  /**
  Indicates the type of inferencing the attribute associated with this node participates in.
  */
  public static String INF_TYPE_INTERMEDIATE = "intermediate";
  /**
  Indicates the type of inferencing the attribute associated with this node participates in.
  */
  public static String INF_TYPE_STANDALONE = "stand-alone";

  /**
  Returns the type of inferencing that the attribute represented by this decision node is used in.
  * @returns the attribute's inferencing type.
  * @see #INF_TYPE_BASE
  * @see #INF_TYPE_GOAL
  * @see #INF_TYPE_INTERMEDIATE
  * @see #INF_TYPE_STANDALONE
  */
  public String getInferencingType() {
    return infType;
  }
  
  /**
  Returns the value of the attribute or null if its value is unknown.
  * @returns the attributes value.
  */
  public Object getVal() {
    return val;
  }
  
  /**
  Returns the type of the attribute's value.
  * @return the type of value held in this decision node's associated entity attribute.
  */
  public byte getValueType() {
    return type;
  }
}
