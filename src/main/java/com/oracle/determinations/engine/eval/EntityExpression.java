package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;

import java.io.Serializable;

/**
 * An expression whose value is a set of instances of one entity (the target entity), e.g. the
 * targets of a relationship. Used as the value of a relationship rule.
 */
public abstract class EntityExpression implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The entity whose instances this expression gives. */
    public abstract Entity getTargetEntity();

    /** The instances this expression gives for the given instance. */
    public abstract EntityInstanceCollection evaluate(EvaluationContext evalContext, EntityInstance instance);

    /** Reports what is still needed to know the value for the given instance. */
    public abstract void backwardChain(EvaluationContext evalContext, EntityInstance instance,
                                       BackwardChainReporter reporter, Relevance relevance);

    /** Tells the visitor which relationships this expression follows; by default none. */
    public void enterRelationship(ExpressionVisitor visitor, Object arg)
    {
    }

    public void leaveRelationship(ExpressionVisitor visitor, Object arg)
    {
    }
}
