/*
 * A node that keeps child items in the order addItem is called; getItems returns that same list,
 * not a copy, so changes to it show up here.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import java.util.ArrayList;
import java.util.List;

public abstract class ScreenOrderItemContainer extends ScreenOrderItem
{
  private ArrayList m_Items = new ArrayList();

  protected ScreenOrderItemContainer(ScreenOrderItemContainer container)
  {
    super(container);
  }

  public List getItems()
  {
    return m_Items;
  }

  void addItem(ScreenOrderItem item)
  {
    m_Items.add(item);
  }
}
