/*
 * Evaluates or back-chains a wrapped expression against another entity instance, found by scope id
 * instead of the instance passed in. The evaluation context supplies that instance, and the value
 * and type are whatever the sub-expression yields there.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;

/**
 *  <p>
 *  A scope select operation is a hop through one of a fact's scope references.
 *  </p>
 *
 */
public final class ExpressionScopeSelect implements Expression {
    
    private final String m_ScopeRef;
    private final Expression m_SubExpr;
    
    private static final long serialVersionUID = 7019948396916784876L;
    
    /**
     *  Constructs an operator that uses the named scope to select
     */
    public ExpressionScopeSelect(String scopeId, Expression subExpr) {
        // Both fields are final and non-null after construction, so the other methods use them
        // without checks.
        if (scopeId == null)
            throw new IllegalArgumentException("ScopeId cannot be null");
        if (subExpr == null)
            throw new IllegalArgumentException("Sub-expression of scope select cannot be null");
        
        m_ScopeRef = scopeId;
        m_SubExpr = subExpr;
    }

    public void acceptChildren(ExpressionVisitor visitor, Object arg) {
        visitor.visitExpression(m_SubExpr, arg);
    }
    
    /**
     *  Uses scope-id to find its target.
     */
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance,
    		                  BackwardChainReporter reporter, Relevance expressionRelevance)
    {
    	// Unlike evaluate, this path has no fallback: it always asks the context for the scope
    	// instance, so it needs a non-null context.
    	EntityInstance scope = evalContext.getScopeInstance(m_ScopeRef);

    	m_SubExpr.backwardChain(evalContext, scope, reporter, expressionRelevance);
    }

    /**
     *  Fetches value.
     */
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {	
        EntityInstance scope = null;

        // With a context, the scope comes only from it; without one, only a global scope id can be
        // resolved, through the session's global entity instance, and any other case throws below.
        if (evalContext != null)
            scope = evalContext.getScopeInstance(m_ScopeRef);
        else if (Rulebase.isGlobalScopeId(m_ScopeRef)) {
            scope = instance.getSession().getGlobalEntityInstance();
        }
        
        if (scope == null)
        	throw new RuntimeException("Could not find scope instance");
        
        return m_SubExpr.evaluate(evalContext, scope);
    }

    public byte getValueType() {
        return m_SubExpr.getValueType();
    }

    public short getFeatures() {
        return 4;
    }
    
    @Override
    public String toString() {
        return "ExpressionScopeSelect { subExpr = " + m_SubExpr + " ; scopeId = " + m_ScopeRef + " }";
    }
}
