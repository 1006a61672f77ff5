package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

import java.io.Serializable;

/**
 * Expression interface used throughout the local engine.
 *
 * Expressions by default have no context - to obtain expression results, call <tt>evaluate</tt> on
 * the expression passing an {@link EvaluationContext} as the first argument.
 */
public interface Expression extends Serializable
{
    /**
     * Evaluates this expression against the specified instance.
     *
     * @param evalContext the evaluation context for scoped operations
     * @param instance the entity instance evaluate the expression against
     *
     * @return the result of the evaluation
     *
     * @throws RuntimeException an appropriate implementation-specific runtime exception if there
     *             was an exception - runtime exceptions are expected
     */
    Object evaluate(EvaluationContext evalContext, EntityInstance instance);

    /**
     * Performs a backward-chain through this expression and obtains all relevant attribute
     * instances.
     *
     * @param evalContext the evaluation context for scoped operations
     * @param instance the entity instance to examine
     * @param reporter the reporter that receives the attribute instances found
     * @param expressionRelevance the relevance of the expression being tested against this call
     */
    void backwardChain(EvaluationContext evalContext, EntityInstance instance,
                       BackwardChainReporter reporter, Relevance expressionRelevance);

    /**
     * Accepts the specified visitor and passes all sub-expressions to that visitor.
     *
     * @param visitor the visitor
     * @param arg an arbitrary argument
     */
    void acceptChildren(ExpressionVisitor visitor, Object arg);

    /**
     * Returns the static type of this expression.
     *
     * @return the static type of this expression
     *
     * @see AttributeType
     */
    byte getValueType();

    /**
     * Returns a bitmap of expression features.
     *
     * @return a bitmap of expression features
     */
    default short getFeatures()
    {
        return Features.DEFAULT;
    }
}
