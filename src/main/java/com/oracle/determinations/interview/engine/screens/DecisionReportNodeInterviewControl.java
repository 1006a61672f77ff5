package com.oracle.determinations.interview.engine.screens;

/**
 * Represents an element of the Decision Report navigation.
 *
 * @see com.oracle.determinations.interview.engine.screens.InterviewScreenType#DECISION_REPORT
 *
 */
public interface DecisionReportNodeInterviewControl extends GroupInterviewControl
{
  /**
   * Whether this node has already been proven in another branch on the Decision Report.
   * @return true if the node is a duplicate
   */
  public abstract boolean isAlreadyProven();
  /**
   * Returns the reference node for this node.
   * @return node for which this is a duplicate, or null
   */
  public abstract DecisionReportNodeInterviewControl getReferenceNode();
  /**
   * Whether there are any subnodes of this node.
   * @return true if this is a leaf node (no subnodes)
   */
  public abstract boolean isLeaf();

  /**
   * Whether this is the base of a branch in the Decision Report navigation.
   * @return true if this is a branch base.
   */
  public abstract boolean isBaseLevel();
  /**
   * Whether this node is set by the user.
   * @return true if this node was set by the user
   */
  public abstract boolean isUserSet();
  /**
   * Whether this node is not unknown
   * @return true if this node has a defined value.
   */
  public abstract boolean isKnown();
}
