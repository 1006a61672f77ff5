package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The root item for screen order.
 */
public final class ScreenOrder extends ScreenOrderItemContainer
{
  private final String m_Id;
  private final Entity m_Entity;
  private final String m_Title;
  private ArrayList<Attribute> m_GoalAttributes = new ArrayList<Attribute>();

  ScreenOrder(String id, String title, Entity entity)
  {
    // The root has no enclosing container.
    super(null);

    m_Id = id;
    m_Entity = entity;
    m_Title = title;
  }

  /**
   * Returns the live list in the order the goal elements appeared, not a copy.
   */
  public List<Attribute> getGoalAttributes()
  {
    return m_GoalAttributes;
  }

  void addGoalAttribute(Attribute attr)
  {
    m_GoalAttributes.add(attr);
  }

  /**
   * Returns the entity that this
   * screen order is associated with.
   */
  public Entity getEntity()
  {
    return m_Entity;
  }

  /**
   * Returns the internal ID of this screen order.
   */
  public String getId()
  {
    return m_Id;
  }

  public String getTitle()
  {
    return m_Title;
  }

  /**
   * Names and ids are the same value.
   */
  public String getName()
  {
    return getId();
  }

  public String getDataReviewTitle()
  {
    // Null when the screen order had no title attribute.
    return getTitle();
  }
}
