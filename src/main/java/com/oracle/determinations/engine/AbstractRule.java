/*
 * Holds the common state of every rule: the entity it works on, an ID that stays -1 until setID is
 * called, and a module ID. Subclasses state what they prove and how they evaluate. think(Session,
 * List) runs the per-instance think only on instances that are dirty for this rule's ID, and
 * dirtyAllInstances sets that flag on every instance of the entity.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base class for rules.
 */
public abstract class AbstractRule implements Serializable {
    protected final Entity m_Entity;
    private int m_ID;
    private String m_ModuleID;
    private static final long serialVersionUID = -3880214691227236952L;

    protected AbstractRule(Entity entity) {
        m_Entity = entity;
        m_ID = -1;
    }

    public abstract List getProvedObjects();

    public Set getDependentObjects() {
        // Dependencies are gathered by walking all of this rule's expressions with a finder,
        // passing no extra argument; the caller gets a read-only view of the found set.
        RuleDependencyFinder finder = new RuleDependencyFinder();
        visitExpressions(finder, null);
        return Collections.unmodifiableSet(finder.getUsedObjects());
    }

    protected Entity getEntity() {
        return m_Entity;
    }

    protected int getID() {
        return m_ID;
    }

    /**
     * The rule's position in the model's linear rule order; rule IDs are given in that order, so
     * it equals the ID.
     */
    protected int getLinearIndex() {
        return m_ID;
    }

    protected void setID(int ID) {
        m_ID = ID;
    }

    public String getModuleID() {
        return m_ModuleID;
    }

    protected void setModuleID(String ID) {
        m_ModuleID = ID;
    }

    public boolean isHeuristicRule () {
        return false;
    }

    public void think(Session session, List<EntityInstance> instances) {
        final int icount = instances.size();
        final int ruleId = getID();
        for (int j = 0; j < icount; ++j) {
            EntityInstance instance = instances.get(j);
            // The dirty flag is cleared before the per-instance think, not after, so a mark set
            // again during that call is left for a later pass.
            if (instance.isDirty(ruleId)) {
                instance.clearDirty(ruleId);
                think(instance);
            }
        }
    }

    protected abstract void think(EntityInstance instance);

    public abstract void backwardChain(EntityInstance instance, BackwardChainReporter collector, Relevance relevance);

    public void backwardChainRelationship ( EntityInstance instance, Relationship rel, BackwardChainReporter collector, Relevance ruleRelevance ) {
        // Default for rules that prove no relationship; rules that do prove one must override
        // this.
        throw new IllegalStateException ( "This rule does not prove any relationship" );
    }

    public abstract void visitExpressions(ExpressionVisitor visitor, Object arg);

    /**
     * Mark all instances of the rule's entity as being dirtied by this rule.
     */
    protected void dirtyAllInstances(Session session) {
        List instances = session.getEntityInstances(getEntity());
        Iterator i = instances.iterator();
        while (i.hasNext()) {
            EntityInstance ruleEi = (EntityInstance) i.next();
            ruleEi.markDirtyImmediate(this);
        }
    }

}
