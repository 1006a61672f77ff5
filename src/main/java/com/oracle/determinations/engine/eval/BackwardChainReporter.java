/*
 * Callback interface for a backward chain. A run has startBackwardChain and endBackwardChain
 * around it, and the interface offers enter and leave methods for attribute, relationship,
 * relationship-item and expression visits, plus mark methods for items found along the way and for
 * expression failures. getFlags tells the caller which mode the reporter wants.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;


/**
 * Interface implemented by object that get called back during backward-chaining
 * process.
 */
public interface BackwardChainReporter {
    void startBackwardChain ( EntityInstance instance );
    void endBackwardChain ();
    void markRelationshipInstance ( EntityInstance instance, Relationship relationship, Expression[] subExpressions, boolean invisible, Relevance expressionRelevance );
    /**
     * Returns whether to go into the relationship; AllQuestionsReporter answers false on a repeat
     * visit within one chain.
     */
    boolean enterRelationshipInstance ( EntityInstance instance, Relationship relationship, boolean silent, boolean invisible, Relevance expressionRelevance );
    void leaveRelationshipInstance ( EntityInstance instance, Relationship relationship, boolean silent, boolean invisible );
    boolean enterRelationshipInstanceItem ( EntityInstance instance, EntityInstance target, Relationship relationship, boolean silent, boolean invisible, Relevance relevance );
    void leaveRelationshipInstanceItem ( EntityInstance instance, EntityInstance target, Relationship relationship, boolean silent, boolean invisible );
    void markAttributeInstance ( EntityInstance instance, Attribute attr, boolean invisible, Relevance relevance );
    /**
     * Returns whether to go into the attribute; AllQuestionsReporter answers false for a repeat
     * visit or for an attribute with an influencing heuristic rule.
     */
    boolean enterAttributeInstance ( EntityInstance instance, Attribute attr, boolean silent, boolean invisible, Relevance relevance );
    void leaveAttributeInstance ( EntityInstance instance, Attribute attr, boolean silent, boolean invisible );
    void markExpressionFailure ( EntityInstance instance );
    BackwardChainFlags getFlags ();
    boolean enterExpression ( ExpressionMarker expr, EntityInstance instance, EvaluationContext evalContext, Relevance relevance );
    void leaveExpression ();
}
