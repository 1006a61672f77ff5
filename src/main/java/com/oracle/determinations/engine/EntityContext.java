/*
 * Keeps a tree of EntityNode objects rooted at a node built for one entity, with a cursor
 * (currentNode). addNode moves the cursor down to a new child, and popCurrentNode moves it back up
 * to the parent. Nodes that carry a scope id can be registered in a map so they can later be found
 * by id.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class EntityContext implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private final EntityNode m_topNode;
    /**
     * Maps scope id to EntityNode and is filled only by noteScopeId. A later node with the same id
     * replaces the earlier entry.
     */
    private Map       scopeMap;
    private EntityNode currentNode;

    EntityContext (Entity entity)
    {
        this.scopeMap = new HashMap (1);
        m_topNode = new EntityNode(this, entity, null);
        this.currentNode = m_topNode;
    }
    
    Rulebase getRulebase ()
    {
        return m_topNode.getEntity ().getRulebase ();
    }

    void noteScopeId (EntityNode entityNode)
    {
        if(entityNode.getEntityScopeId() != null)
            scopeMap.put(entityNode.getEntityScopeId(), entityNode);
    }

    EntityNode addNode(Relationship relationship)
    {
        this.currentNode = new EntityNode(this, relationship, currentNode);
        return this.currentNode;
    }

    EntityNode addNode(Entity entity)
    {
        this.currentNode = new EntityNode(this, entity, currentNode);
        return this.currentNode;
    }

    void popCurrentNode()
    {
        synchronized (this)
        {
            // The root has no parent, so popping there throws rather than leaving the cursor null.
            if (this.currentNode.getParent() == null)
                throw new IllegalStateException("Cannot pop. At the top of the tree");
            this.currentNode = this.currentNode.getParent();
        }
    }

    EntityNode findNodeWithScopeId(String scopeId)
    {
        // Returns null when no node was noted under this id.
        return (EntityNode) scopeMap.get(scopeId);
    }

    EntityNode getCurrentNode()
    {
        return this.currentNode;
    }

    Entity currentEntity()
    {
        return getCurrentNode().getEntity();
    }
    
    void setCurrentScopeId(String scopeId)
    {
        this.currentNode.setEntityScopeId(scopeId);
    }
    
    EntityNode getTopNode()
    {
        return m_topNode;
    }
    
    void setCurrentNode(EntityNode node)
    {
        // Only nodes built with this context are accepted, so the cursor never points into another
        // tree.
        if(node.getContext() == this)
            currentNode = node;
        else
            throw new IllegalArgumentException("Node is not conatained in this EntityTree");
    }

}
