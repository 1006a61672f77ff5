package com.oracle.determinations.server.services.interview.screens;

/**
 * The values submitted for one screen: the screen id and the update data of its controls.
 */
public class ScreenUpdateData extends ControlUpdateDataContainer
{
  private String id;

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  @Override
  public String toString()
  {
    return "Screen [id=" + id + "]";
  }
}
