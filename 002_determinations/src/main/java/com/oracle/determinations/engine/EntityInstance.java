/*
 * One instance of an entity within a session, with its identifier and name, counts of user-set and
 * known values, and containment links to its parent instance and its children.
 */
package com.oracle.determinations.engine;

import java.util.List;

public interface EntityInstance {

  public Entity getEntity();
  public int getIdentifier();
  public String getName();
  public void setName( String name );
  public boolean isHypothetical();
  public Session getSession();
  public int getUserSetCount();
  public int getKnownBooleanValueCount();
  public int getKnownValueCount();

  void markContainmentComplete(boolean isComplete, Entity childEntity);
  boolean isContainmentComplete(Entity childEntity);

  
  public EntityInstance getContainingEntityInstance();
  public List getChildren(Entity childEntity);
  
}
