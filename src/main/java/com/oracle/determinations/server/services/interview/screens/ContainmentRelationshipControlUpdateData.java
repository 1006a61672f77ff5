/*
 * Holds screen-update data for a containment relationship: its relationship id plus child
 * entity-instance entries kept in the inherited controls list. Equality and hashing use only
 * relationshipId, so the inherited addControl duplicate check rejects a second entry with the same
 * id in one container.
 */
package com.oracle.determinations.server.services.interview.screens;

public class ContainmentRelationshipControlUpdateData extends ControlUpdateDataContainer 
    implements ControlUpdateData
{
  private String  relationshipId;

  public String getRelationshipId()
  {
    return relationshipId;
  }

  public void setRelationshipId(String relationshipId)
  {
    this.relationshipId = relationshipId;
  }
  
  /**
   * Linear scan that casts every child to EntityInstanceControlUpdateData, so children are
   * expected to be only entity-instance entries; returns the first whose instance id equals the
   * argument, or null if none does.
   */
  public EntityInstanceControlUpdateData getControlByInstanceId(String instanceId) {
    EntityInstanceControlUpdateData foundControl = null;
    for( int i=0; i < controls.size(); i++) {
      EntityInstanceControlUpdateData c = (EntityInstanceControlUpdateData) controls.get(i);
      if( c.getInstanceId().equals( instanceId)) {
        foundControl = c;
        break;
      }
    }
    return foundControl;
  }

  @Override
  public int hashCode()
  {
    // With a null relationshipId the result is 31 * 1 + 0 = 31, so all null-id entries share one
    // hash.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((relationshipId == null) ? 0 : relationshipId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, so subclass instances are never equal to this class.
    if (getClass() != obj.getClass())
      return false;
    ContainmentRelationshipControlUpdateData other = (ContainmentRelationshipControlUpdateData) obj;
    if (relationshipId == null)
    {
      if (other.relationshipId != null)
        return false;
    }
    else if (!relationshipId.equals(other.relationshipId))
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    return "Containment relationship control [relationshipId="
        + relationshipId + "]";
  }
  
  
}
