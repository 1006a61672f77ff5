/*
 * Backward-chain reporter that fills a RuleEvaluation with one MarkerEvaluation per expression
 * marker reached: the marker's evaluated value and whether its relevance had any. Each
 * RuleEvaluation.evaluate call creates a fresh reporter, chains an attribute or relationship into
 * it and then reads the result with getResult. The m_EnteredRoot flag is shared by all enter and
 * leave methods. The first attribute, relationship or relationship-item entry after
 * startBackwardChain or any leave returns true. A nested entry returns false after a no-op mark.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;

/**
 * An expression reporter that collects rule evaluation info.
 */
class RuleEvaluationReporter 
    implements BackwardChainReporter
{
    //
    // MEMBER DATA
    //

    /**
     * Has this reporter entered the context of the goal
     * instance or has it only been set up for inner
     * instances only
     */
    private boolean m_EnteredRoot = false;

    /**
     * Keyed by marker id through reportMarker, so a marker reported twice keeps only its latest
     * evaluation.
     */
    private RuleEvaluation m_Result;
    

    //
    // CONSTRUCTION
    //

    RuleEvaluationReporter()
    {
        m_Result = new RuleEvaluation();
    }


    //
    // SPECIFIC API
    //

    RuleEvaluation getResult()
    {
        return m_Result;
    }


    //
    // INTERFACE BackwardChainReporter
    //

    public void startBackwardChain(EntityInstance instance)
    {
        // Clearing the flag makes the first entry of the new chain count as the goal instance.
        m_EnteredRoot = false;
    }

    public void endBackwardChain()
    {
    }

    public BackwardChainFlags getFlags()
    {
        return BackwardChainFlags.ALL_WITH_RELEVANCE;
    }

    public void markRelationshipInstance(EntityInstance instance, 
                                         Relationship relationship, 
                                         Expression[] subExpressions,
                                         boolean invisible,
                                         Relevance relevance)
    {
        // no-op for rule evaluation
    }

    public void markAttributeInstance(EntityInstance instance, 
                                      Attribute attr, 
                                      boolean invisible,
                                      Relevance relevance)
    {
        // no-op for rule evaluation
    }

    public boolean enterExpression(ExpressionMarker expr, 
                                   EntityInstance instance, 
                                   EvaluationContext evalContext, 
                                   Relevance relevance)
    {
        // The marker is evaluated in the context it was reached in. The stored flag is
        // relevance.hasRelevance(), not the Relevance object itself.
        Object value = expr.evaluate(evalContext, instance);
        m_Result.reportMarker
            (expr, new MarkerEvaluation
             (value, relevance.hasRelevance()));
        // Always false, whatever the marker evaluated to.
        return false;
    }

    public void leaveExpression()
    {
    }
    
    public boolean enterRelationshipInstance(EntityInstance instance,
                                             Relationship relationship,
                                             boolean silent,
                                             boolean invisible,
                                             Relevance relevance)
    {
        // Example: goal attribute A depends on attribute B. Entering A finds the flag false, sets
        // it and returns true. Entering B then finds it true, calls the no-op mark and returns
        // false.
        if ( !m_EnteredRoot )
        {
            m_EnteredRoot = true;
            return true;
        }
        markRelationshipInstance(instance, relationship, null, 
                                 invisible, relevance);
        return false;
    }
    
    public void leaveRelationshipInstance(EntityInstance instance,
                                          Relationship relationship,
                                          boolean silent,
                                          boolean invisible)
    {
        // Any leave clears the flag, so the next enter is treated as a goal entry again even if it
        // is nested.
        m_EnteredRoot = false;
    }                                             
    
    public boolean enterRelationshipInstanceItem(EntityInstance instance,
                                                 EntityInstance target, 
                                                 Relationship relationship,
                                                 boolean silent,
                                                 boolean invisible,
                                                 Relevance relevance)
    {
        // Same root test as enterRelationshipInstance, sharing the one flag, so an item entered
        // first also counts as the goal.
        if ( !m_EnteredRoot )
        {
            m_EnteredRoot = true;
            return true;
        }
        markRelationshipInstance(instance, relationship, null, 
                                 invisible, relevance);
        return false;
    }
    
    public void leaveRelationshipInstanceItem(EntityInstance instance,
                                              EntityInstance target, 
                                              Relationship relationship, 
                                              boolean silent,
                                              boolean invisible)
    {
        // Resets the shared flag exactly as leaveRelationshipInstance does.
        m_EnteredRoot = false;
    }                                             
    
    public boolean enterAttributeInstance(EntityInstance instance,
                                          Attribute attr,
                                          boolean silent,
                                          boolean invisible,
                                          Relevance relevance)
    {
        // Same root test as the relationship methods. For an attribute goal from
        // RuleEvaluation.evaluate, this is the first entry, so it returns true.
        if ( !m_EnteredRoot )
        {
            m_EnteredRoot = true;
            return true;
        }
        markAttributeInstance(instance, attr, invisible, relevance);
        return false;
    }
    
    public void leaveAttributeInstance(EntityInstance instance,
                                       Attribute attr,
                                       boolean silent,
                                       boolean invisible)
    {
        m_EnteredRoot = false;
    }                                             
    
    /**
     * Failures are not recorded, so a failed expression adds no entry beyond what enterExpression
     * already reported.
     */
    public void markExpressionFailure(EntityInstance instance)
    {
        // no-op
    }
}
