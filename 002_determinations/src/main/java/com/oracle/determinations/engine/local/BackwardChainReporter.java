package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.local.eval.EvaluationContext;
import com.oracle.determinations.engine.local.eval.Expression;
import com.oracle.determinations.engine.local.eval.ExpressionMarker;
import com.oracle.determinations.engine.local.eval.Relevance;

/**
 * Interface implemented by object that get called back during backward-chaining
 * process.
 */
public interface BackwardChainReporter {
    /**
     * startBackwardChain and endBackwardChain bracket one chain. AllQuestionsReporter resets its
     * question list on start and its visit tracking on end.
     */
    void startBackwardChain ( LocalEntityInstance instance );
    void endBackwardChain ();
    void markRelationshipInstance ( LocalEntityInstance instance, LocalRelationship relationship, Expression[] subExpressions, boolean invisible, Relevance expressionRelevance );
    /**
     * In AllQuestionsReporter, enter methods return false for a slot already visited in the
     * current chain, and true otherwise.
     */
    boolean enterRelationshipInstance ( LocalEntityInstance instance, LocalRelationship relationship, boolean silent, boolean invisible, Relevance expressionRelevance );
    void leaveRelationshipInstance ( LocalEntityInstance instance, LocalRelationship relationship, boolean silent, boolean invisible );
    boolean enterRelationshipInstanceItem ( LocalEntityInstance instance, LocalEntityInstance target, LocalRelationship relationship, boolean silent, boolean invisible, Relevance relevance );
    void leaveRelationshipInstanceItem ( LocalEntityInstance instance, LocalEntityInstance target, LocalRelationship relationship, boolean silent, boolean invisible );
    /**
     * Marks an attribute of an instance as encountered; in AllQuestionsReporter, this is where
     * questions for attributes are created.
     */
    void markAttributeInstance ( LocalEntityInstance instance, LocalAttribute attr, boolean invisible, Relevance relevance );
    boolean enterAttributeInstance ( LocalEntityInstance instance, LocalAttribute attr, boolean silent, boolean invisible, Relevance relevance );
    void leaveAttributeInstance ( LocalEntityInstance instance, LocalAttribute attr, boolean silent, boolean invisible );
    void markExpressionFailure ( LocalEntityInstance instance );
    /**
     * One of the BackwardChainFlags constants; AllQuestionsReporter always returns RELEVANT.
     */
    BackwardChainFlags getFlags ();
    boolean enterExpression ( ExpressionMarker expr, LocalEntityInstance instance, EvaluationContext evalContext, Relevance relevance );
    void leaveExpression ();
}
