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
  private List m_Nodes = new ArrayList();
  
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
      // The clone gets its own m_Nodes list holding the same nodes, so an entry added to either
      // one does not show in the other.
      DecisionReportNodeSet copy = (DecisionReportNodeSet)super.clone();
      copy.m_Nodes = new ArrayList(m_Nodes);
      return copy;
    }
    catch(CloneNotSupportedException e)
    {
      throw new Error("Cannot clone cloneable object: "+e.getClass().getName()+": "+e.getMessage());
    }
  }
}
