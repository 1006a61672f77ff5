package com.oracle.determinations.engine.local;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link EntityNode}s are components of an {@link EntityContext}.
 * They reference the containing {@link LocalEntity} and the {@link LocalRelationship}
 * that relate this component with an {@link EntityNode}.
 */
final class EntityNode implements Serializable
{
	private static final long serialVersionUID = -8984113293130113439L;

	/**
	 * @serial
	 */
    private final EntityContext m_Context;
    
    /**
     * @serial
     */
    private EntityNode m_Parent;
    
    /**
     * @serial
     */
    private String m_EntityScopeId;

    private final LocalRelationship m_Relationship;
    private final LocalEntity m_Entity;
    
    /**
     * @serial
     */
    private List children = new ArrayList(1);

    /**
     * Constructs the top-level entity node for an entity tree.
     *
     * @param context Containing entity tree.
     * @param entity Reference entity.
     * @param parent Parent node.
     */
    EntityNode(EntityContext context, LocalEntity entity, EntityNode parent)
    {
        if (context == null) 
            throw new IllegalArgumentException( "tree cannot be null");
        
        if (entity == null) 
            throw new IllegalArgumentException( "relationship cannot be null");
        
    	// A non-null parent is accepted here, so a node from this constructor is top-level only
    	// when parent is null. Its relationship is always null.
    	m_Parent = parent;
        m_Relationship = null;
        m_Entity = entity;

        m_Context = context;
    }

    /**
     * Constructs an entity node.
     *
     * @param context Containing entity tree.
     * @param relationship Relationship to entity.
     * @param parent Parent node.
     */
    EntityNode(EntityContext context, LocalRelationship relationship, EntityNode parent)
    {
        if (context == null) 
            throw new IllegalArgumentException( "tree cannot be null");
        
        if (relationship == null) 
            throw new IllegalArgumentException("relationship cannot be null");

    	// The node's entity is always the relationship's target.
    	m_Relationship = relationship;
        m_Entity = (LocalEntity) relationship.getTargetEntity();
        m_Context = context;
        m_Parent = parent;
    }

    String getEntityScopeId()
    {
    	return m_EntityScopeId;
    }
    
    void setEntityScopeId(String entityScopeId)
    {
    	// Stored before the context is notified, so the context sees the new id.
    	m_EntityScopeId = entityScopeId;
        m_Context.noteScopeId(this);
    }
    
    EntityContext getContext()
    {
        return m_Context;
    }
    
    boolean isTop()
    {
        // Depends only on the parent, not on which constructor built the node.
        return (m_Parent == null);
    }
    
    LocalEntity getEntity()
    {
        return m_Entity;
    }

    EntityNode getParent()
    {
        return m_Parent;
    }

    LocalRelationship getRelationship()
    {
        return m_Relationship;
    }

    /**
     * Gets a tree node in the tree that has the given entity.
     *
     * @param entity Entity of the node to find.
     * @return The node that references the entity, or null.
     */
    public EntityNode findNodeWithEntity(final LocalEntity entity)
    {
    	// Searches this node and its ancestors only, never children; returns null once the top is
    	// passed without a match.
    	if (entity.equals(m_Entity))
        {
    		return this;
        }
        else if (isTop())
        {
            return null;
        }
        else
        {
        	return getParent().findNodeWithEntity(entity);
        }
    }
}
