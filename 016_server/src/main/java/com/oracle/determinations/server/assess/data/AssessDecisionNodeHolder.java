package com.oracle.determinations.server.assess.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 The <code>AssessDecisionNodeHolder</code> is the abstract base class of <code>AssessDecisionNode</code>
 that holds the child decision nodes. 
 */
public abstract class AssessDecisionNodeHolder
{
  /**
   * Children are added only through the package-private addChild. getChildren returns a read-only
   * view that also shows later additions.
   */
  private ArrayList children = new ArrayList();
  
  /**
   Returns the children of this decision node.
   * @return The list of <code>AssessDecisionNode</code> objects that represent
   * this nodes children.
   */
  public List getChildren()
  {
    return Collections.unmodifiableList(children);
  }
  
  void addChild(AssessDecisionNode node)
  {
    children.add(node);
  }
}
