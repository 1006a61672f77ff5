package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Map;

/**
 The <code>AssessDecisionNode</code> class represents an individual node in the determination graph. 
 */
public abstract class AssessDecisionNode extends AssessDecisionNodeHolder
{
  
  /** Node id prefix. all nodes have the id values prefixed with this string. */
  public static final String ID_PREFIX = "dn:";

  /**
   * All fields are set once in the constructor. isInferred is protected so a subclass can reassign
   * it.
   */
  private String text;
  private AssessEntityInstanceIdentifier inst;
  private String id;
  private YearMonthDay relevanceStart;
  private YearMonthDay relevanceEnd;
		private boolean hypotheticalInstance = false;
  private Map properties;
  protected boolean isInferred;
  
  /**
   * Package-private, so only subclasses in this package can be built.
   */
  AssessDecisionNode(String id, String text, AssessEntityInstanceIdentifier inst, boolean hypotheticalInstance, 
                     boolean isInferred, YearMonthDay relevanceStart, YearMonthDay relevanceEnd, Map props) {
    this.id = id; 
    this.text = text;
    this.inst = inst;
    this.hypotheticalInstance = hypotheticalInstance;
    this.isInferred = isInferred;
    this.relevanceStart = relevanceStart;
    this.relevanceEnd = relevanceEnd;
    // The map is stored as given, and getProperties returns this same reference.
    properties = props;
  }
  
  /**
   Returns the unique, printable name of this decision node.
   * @return The printable name of this decision node.
   */
  public String getId() { return id; }
  
  /**
   Returns textual representation of this node.
   * @return The text representation of this decision node.
   * @see com.oracle.determinations.engine.DecisionReportNode
   */
  public String getText() { return this.text; }
  
  /**
   Returns the entity instance associated with this decision node.
   * @return The entity instance that this decision node is associated with.
   */
  public AssessEntityInstanceIdentifier getInstance() { return inst; }
  
  /**
   Returns a starting change point for this node.
   * @return The change point date that indicates the start of the node's validity.
   */
  public YearMonthDay getRelevanceStart() { return this.relevanceStart;  }
  
  /**
   Returns an end change point if any for this node.
   * @return The change point date that indicates the end of the node's validity.
   */
  public YearMonthDay getRelevanceEnd() { return this.relevanceEnd;  }
  
  /**
   Indicates whether this node is associated with a hypothetical objects.
   * @return <code>true</code> if this decision node is associated with hypothetical objects, <code>false</code> otherwise.
   */
  public boolean isHypotheticalInstance() { return this.hypotheticalInstance;  }
  
  /**
   Returns the properties of this node.
   * @return <code>Map</code> of the node's properties.
   */
  public Map getProperties() {  return properties;  }
  
  /**
   Indicates if the node the attribute value represented by this decision node is inferred.
  */
  public boolean isInferred() {  return this.isInferred;  }
  
  
  /************************** PACKAGE PROTECTED ****************************/
    static String makeNodeId(DecisionReportNode n) {
      // For example, an engine node id of 12 yields "dn:12".
      return ID_PREFIX + n.getNodeId(); 
    }
}
