package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.Relationship;

/**
 * A group of screen order items that is repeated for each target of a relationship; the items
 * belong to the relationship's target entity.
 */
public final class ScreenOrderForEach extends ScreenOrderItemContainer
{
  private final Relationship m_Relationship;

  ScreenOrderForEach(ScreenOrderItemContainer container, Relationship relationship)
  {
    super(container);
    m_Relationship = relationship;
  }

  public Relationship getRelationship()
  {
    return m_Relationship;
  }
}
