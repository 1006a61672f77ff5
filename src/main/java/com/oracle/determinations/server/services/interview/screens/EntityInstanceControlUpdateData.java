package com.oracle.determinations.server.services.interview.screens;

/**
 * The update data of one entity instance of a containment relationship control: its instance id
 * ("--BLANK--" for a new instance) and the controls it holds.
 */
public class EntityInstanceControlUpdateData extends ControlUpdateDataContainer
    implements ControlUpdateData
{
  private String instanceId;

  public String getInstanceId()
  {
    return instanceId;
  }

  public void setInstanceId(String instanceId)
  {
    this.instanceId = instanceId;
  }

  @Override
  public String toString()
  {
    return "Entity instance control [instanceId=" + instanceId + "]";
  }
}
