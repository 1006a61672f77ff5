package com.oracle.determinations.server.services.interview.screens;

import com.oracle.determinations.server.exceptions.ScreenUpdateDataException;

import java.util.ArrayList;
import java.util.List;

public class ReferenceRelationshipControlUpdateData implements
                                                   ControlUpdateData
{
  private String  relationshipId;
  /**
   * Target ids in the order they were added; addTarget keeps them unique.
   */
  private List    targetsList = new ArrayList();

  public String getRelationshipId()
  {
    return relationshipId;
  }

  public void setRelationshipId(String relationshipId)
  {
    this.relationshipId = relationshipId;
  }
  
  /**
   * Add a target ID to the list of targets for the relationship.
   * @param targetId Target ID to add.
   * @throws ScreenUpdateDataException If the same ID is added more than once.
   */
  public void addTarget(final String targetId) 
  {
    // Ids are compared with String.equals, so ids that differ in case or whitespace count as
    // distinct targets.
    if( targetsList.contains( targetId)) {
      throw new ScreenUpdateDataException( 
          String.format( "%s is listed more than once as target of %s", 
                         targetId,
                         toString()));
    }    

    targetsList.add( targetId);
  }

  /**
   * Get the list of target IDs for the reference relationship.
   * @return A list of IDs.
   */
  public List getTargetIds()
  {
    // Returns a copy, so callers cannot add targets that bypass the duplicate check.
    return new ArrayList( targetsList);
  }

  /**
   * Equality ignores targets. Two updates for the same relationship are equal, which lets a
   * container reject a repeated reference relationship.
   */
  @Override
  public int hashCode()
  {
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
    if (getClass() != obj.getClass())
      return false;
    ReferenceRelationshipControlUpdateData other = (ReferenceRelationshipControlUpdateData) obj;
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
    return "Reference relationship control [relationshipId="
        + relationshipId + "]";
  }
  
  

}
