package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ScreenOrderRegistry
{
  private ArrayList screenOrders = new ArrayList();
  private String locale;
  private HashMap screenOrdersById = new HashMap();

  /**
   * Only code in this package can create a registry, through the XML reader.
   */
  ScreenOrderRegistry(String locale)
  {
    this.locale = locale;
  }

  public String getLocale()
  {
    return locale;
  }

  /**
   * Returns a screen order of a specified name.
   *
   * @param name The name of the screen order to locate.
   */
  public ScreenOrder getScreenOrderByName(String name)
  {
    // There is no separate name index; a name is looked up as an id.
    return getScreenOrderById(name);
  }

  /**
   * Returns a screen order of a specified ID.
   *
   * @param id The ID of the screen order to locate.
   */
  public ScreenOrder getScreenOrderById(String id)
  {
    // Returns null when no screen order has this id.
    return (ScreenOrder)screenOrdersById.get(id);
  }

  /**
   * Returns a read-only list of the screen orders in the registry.
   */
  /**
   * The screen order an interview follows by default: the first one of the set, or null if the
   * set is empty.
   */
  public ScreenOrder getDefaultScreenOrder()
  {
    return screenOrders.isEmpty() ? null : (ScreenOrder)screenOrders.get(0);
  }

  public List getAllScreenOrders()
  {
    return Collections.unmodifiableList(screenOrders);
  }

  /**
   * The duplicate check runs before either collection changes, so the list and map always hold the
   * same screen orders. The list keeps insertion order.
   */
  void addScreenOrder(ScreenOrder screenOrder)
  {
    if (screenOrdersById.containsKey(screenOrder.getId())) {
      throw new IllegalArgumentException("registry already contains screen order with public ID: " + screenOrder.getId());
    }

    screenOrders.add(screenOrder);
    screenOrdersById.put(screenOrder.getId(),screenOrder);
  }
}
