/*
 * Describes one entity type of a rulebase: its attributes, orders, relationships, properties and
 * its parent and child containment links. Every instance lookup takes a Session, so the entity
 * definition is shared while its instances are found per session.
 */
package com.oracle.determinations.engine;

import java.util.List;
import java.util.Map;

public interface Entity {

  public Rulebase getRulebase();
  public String getName();
  public List getAttributes();
  public int getAttributeCount();
  public Attribute getAttribute(String name);
  public List getOrders();
  public int getOrderCount();
  public Order getOrder(String name);
  public Attribute getIdentifyingAttribute();
  public boolean isGlobal();
  public boolean isInferred();
  public InferencingType getInferencingType();
  public List getEntityInstances(Session session);
  /**
   * Instances can be found by numeric identifier or by string identifier.
   */
  public EntityInstance getEntityInstance(Session session, int id);
  public EntityInstance getEntityInstance(Session session, String id);
  public EntityInstance getEntityInstance(Session session) throws IllegalStateException;
  public List getRelationships();
  public Relationship getRelationship( String name );
  public int getRelationshipCount();
  public String getPropertyValue(String name, String key);
  public String getPropertyValue(String key);
  public Map getProperties();
  public String getText();
  public Entity getParentEntity();
  public List getChildEntities();
  
  public Relationship getContainingRelationship();
  public List getChildContainmentRelationships();

}
