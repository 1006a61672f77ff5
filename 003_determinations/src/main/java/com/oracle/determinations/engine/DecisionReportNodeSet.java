package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a container for report nodes
 */
final class DecisionReportNodeSet implements Serializable,Cloneable
{
  /**
   * The list of report nodes.
   */
  private final List m_Nodes = new ArrayList();
  
  private static final long serialVersionUID = -6805990330739171468L;

  /**
   * Add a report entry to the list of nodes
   * @return The index of the entry in the nodes list.
   */
  int addEntry(DecisionReportNode node)
  {
    // Nodes are only ever appended, so the returned index stays the node's position.
    int index = m_Nodes.size();
    m_Nodes.add(node);
    return index;
  }
  
  /**
   * Return the number of nodes in this list.
   */
  int size()
  {
    return m_Nodes.size();
  }

  /** This class implements Cloneable, so provide a clone operator. */
  public Object clone()
  {
    try
    {
      // The copy is shallow: the clone shares the same m_Nodes list, so an entry added to either
      // one shows in both.
      return super.clone();
    }
    catch(CloneNotSupportedException e)
    {
      throw new Error("Cannot clone cloneable object: "+e.getClass().getName()+": "+e.getMessage());
    }
  }
}
