package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * Node in an upward chain of entity nodes. The top node has a null parent.
 */
final class EntityNode implements Serializable
{
  private static final long serialVersionUID = -8984113293130113439L;

  private final EntityContext m_Context;
  private final Relationship m_Relationship;
  private final Entity m_Entity;

  private EntityNode m_Parent;

  // Entity scope id.
  private String m_EntityScopeId;

  /**
   * Node for an entity which is not reached through a relationship.
   */
  EntityNode( EntityContext context, Entity entity, EntityNode parent )
  {
    if (context == null)
    {
      throw new IllegalArgumentException( "tree cannot be null" );
    }
    if (entity == null)
    {
      throw new IllegalArgumentException( "relationship cannot be null" );
    }

    m_Parent = parent;
    // The relationship stays null only for nodes created without one.
    m_Relationship = null;
    m_Entity = entity;
    m_Context = context;
  }

  /**
   * Node reached through a relationship. Its entity is that relationship's target entity.
   */
  EntityNode( EntityContext context, Relationship relationship, EntityNode parent )
  {
    if (context == null)
    {
      throw new IllegalArgumentException( "tree cannot be null" );
    }
    if (relationship == null)
    {
      throw new IllegalArgumentException( "relationship cannot be null" );
    }

    m_Relationship = relationship;
    m_Entity = relationship.getTargetEntity();
    m_Context = context;
    m_Parent = parent;
  }

  String getEntityScopeId()
  {
    return m_EntityScopeId;
  }

  /**
   * The id is assigned before noteScopeId runs, so the context sees the new value.
   */
  void setEntityScopeId( String entityScopeId )
  {
    m_EntityScopeId = entityScopeId;

    // Register the scope id of this node with the context.
    m_Context.noteScopeId( this );
  }

  EntityContext getContext()
  {
    return m_Context;
  }

  boolean isTop()
  {
    return m_Parent == null;
  }

  Entity getEntity()
  {
    return m_Entity;
  }

  EntityNode getParent()
  {
    return m_Parent;
  }

  Relationship getRelationship()
  {
    return m_Relationship;
  }

  /**
   * Look up the tree to find a node with the given entity.
   * This would include "this" node, but would not search siblings.
   */
  public EntityNode findNodeWithEntity( Entity entity )
  {
    // Is this the entity in question?
    if (m_Entity.equals( entity ))
      return this;

    // Recursion stops at the top node. It returns null when neither this node nor any ancestor has
    // the entity.
    if (isTop())
      return null;

    return getParent().findNodeWithEntity( entity );
  }
}
