package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

/**
 * A Decision report is composed of DecisionReportNodes.
 *
 */
public interface DecisionReportNode
{
  /**
   * Gets the identifier of this node.
   * @return The node id.
   */
  int getNodeId()
  ;

  /**
   * Indicates whether this node represents the base value of an attribute or is a reference to it.
   * @return True if this is a leaf (base value) node, otherwise false.
   */
  boolean isLeaf()
  ;

  /**
   * Gets the children of this node.
   * @return A List containing zero or more DecisionReportNode instances (or nulls).
   * The list will be null when this is a leaf node.
   */
  List getChildren()
  ;

  /**
   * Gets the attribute related to the value of this node.
   * @return An Attribute object.
   */
  Attribute getAttribute()
  ;

  EntityInstance getEntityInstance()
  ;

  /**
   * Gets the translated text associated with this node.
   * @return A String.
   */
  String getAttributeText()
  ;

  /**
   * Gets the number of references to this node. Each node representing an attribute, relationship or formula has at most
   * one current parent; if their values are queried multiple times, they are only recalculated the first time. For
   * subsequent references, a mere undated reference node is generated, removing the children and thereby cutting down on
   * output size considerably for larger decision reports.
   * @return The number of nodes pointing to this node, in the range 0 to N.
   */
  int getReferenceCount()
  ;

  Relationship getRelationship()
  ;

  String getRelationshipText()
  ;

  List getContributingAttributes()
  ;

  /**
   * Gets the corresponding question, if this is a decision report node for a question.
   * @return A Question object.
   */
  Question getQuestion()
  ;


  /**
   * Start and end of this node's relevance, given as change point dates.
   */
  YearMonthDay getStartRelevance()
  ;

  YearMonthDay getEndRelevance()
  ;


  /**
   * Text form of the node's current value, separate from the attribute's own text.
   */
  String getCurrentText()
  ;


}
