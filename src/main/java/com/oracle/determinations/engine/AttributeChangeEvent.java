/*
 * An event for one attribute value change: the entity instance and attribute that changed, the new
 * value, and whether a user or the engine set it, all fixed at construction. Each
 * getDecisionReport overload asks the stored attribute for a report on the stored entity instance,
 * so the report shows the attribute's state at the time of the call.
 */
package com.oracle.determinations.engine;

import java.util.EventObject;

public class AttributeChangeEvent extends EventObject
{
  protected final EntityInstance m_EntityInstance;
  protected final Attribute m_Attribute;
  protected final Object m_Value;
  protected final boolean m_UserSet;


  private static final long serialVersionUID = -5158893528332483455L;


  public AttributeChangeEvent(Object source, EntityInstance ei, Attribute attr, Object value, boolean userSet)
  {
    super(source);
    m_EntityInstance = ei;
    m_Attribute = attr;
    m_Value = value;
    m_UserSet = userSet;
  }


  public EntityInstance getEntityInstance()
  {
    return m_EntityInstance;
  }

  /**
   * Gets the changed attribute.
   */
  public Attribute getAttribute()
  {
    return m_Attribute;
  }


  /**
   * Gets a flag indicating whether the user set the attribute value, versus a system
   * calculation.
   */
  public boolean isUserSet()
  {
    return m_UserSet;
  }

    /**
   * Gets the value of the attribute.
   */
  public Object getValue()
  {
    return m_Value;
  }


  public DecisionReportNode getDecisionReport()
  {
    // The no-argument form uses the RELEVANT options preset, not the RELEVANT flag.
    return getDecisionReport(DecisionReportOptions.RELEVANT);
  }


  public DecisionReportNode getDecisionReport(DecisionReportFlag flag)
  {
    return m_Attribute.getDecisionReport(m_EntityInstance, flag);
  }


  public DecisionReportNode getDecisionReport(DecisionReportOptions options)
  {
    return m_Attribute.getDecisionReport(m_EntityInstance, options);
  }

}
