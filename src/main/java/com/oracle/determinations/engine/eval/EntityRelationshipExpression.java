/*
 * Exposes the targets of one relationship as an entity expression by wrapping the relationship and
 * its silent and invisible conditions in a RelationshipRef. Evaluation reads the relationship's
 * state for the instance directly. Backward chaining and the string form are handed to the ref,
 * where the conditions apply. Visitors are told of the relationship without visiting any children.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.EntityInstanceList;
import com.oracle.determinations.engine.Relationship;

import java.util.List;

/**
 * The targets of a relationship of the instance, as an entity expression. The silent and
 * invisible conditions of the relationship apply when backward chaining.
 */
public class EntityRelationshipExpression extends EntityExpression
{
    private static final long serialVersionUID = 1L;

    private final RelationshipRef m_Ref;

    public EntityRelationshipExpression(Relationship relationship, Expression silent, Expression invisible)
    {
        m_Ref = new RelationshipRef(relationship, silent, invisible);
    }

    public Relationship getRelationship()
    {
        return m_Ref.getRelationship();
    }

    @Override
    public Entity getTargetEntity()
    {
        return m_Ref.getRelationship().getTargetEntity();
    }

    @Override
    public EntityInstanceCollection evaluate(EvaluationContext evalContext, EntityInstance instance)
    {
        Relationship rel = m_Ref.getRelationship();
        // An uncertain relationship yields the shared uncertain value before any known targets are
        // read.
        if (rel.isUncertain(instance))
        {
            return EntityInstanceList.UNCERTAIN_VALUE;
        }
        List<EntityInstance> targets = rel.getKnownTargets(instance);
        // The second argument is TRUE only when the relationship is known; otherwise the known
        // targets come with a marker that more targets may exist.
        return new EntityInstanceList(targets, rel.isKnown(instance) ? Boolean.TRUE : EntityInstanceList.OTHER_TARGETS_POSSIBLE);
    }

    @Override
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance,
                              BackwardChainReporter reporter, Relevance relevance)
    {
        m_Ref.backwardChain(evalContext, instance, reporter, relevance);
    }

    @Override
    public void enterRelationship(ExpressionVisitor visitor, Object arg)
    {
        // Passes false as the flag, whereas RelationshipExpression.acceptChildren passes true.
        visitor.enterRelationship(m_Ref.getRelationship(), false, arg);
    }

    @Override
    public void leaveRelationship(ExpressionVisitor visitor, Object arg)
    {
        visitor.leaveRelationship(m_Ref.getRelationship(), arg);
    }

    @Override
    public String toString()
    {
        return m_Ref.toString();
    }
}
