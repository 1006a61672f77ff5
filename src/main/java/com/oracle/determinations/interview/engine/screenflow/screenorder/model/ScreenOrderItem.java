/*
 * Base of every node in the screen order tree, holding its parent container, which is null for the
 * root ScreenOrder.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

/**
 * Base class for the screen order.
 */
public abstract class ScreenOrderItem
{
  ScreenOrderItemContainer m_Container;

  ScreenOrderItem(ScreenOrderItemContainer container)
  {
    m_Container = container;
  }

  // Getters --

  public ScreenOrderItemContainer getContainer()
  {
    return m_Container;
  }
}
