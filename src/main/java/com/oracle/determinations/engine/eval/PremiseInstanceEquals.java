/*
 * Boolean premise that resolves two named scopes to entity instances and compares them by
 * reference, returning that result or its negation. It has no subexpressions, so visiting children
 * and backward chaining do nothing.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;

public final class PremiseInstanceEquals implements Expression {
	
	private final String m_Scope1;
	
	private final String m_Scope2;
	
	private final boolean m_NotEquals;

	public PremiseInstanceEquals(String scope1, String scope2, boolean notEquals) {
		m_Scope1 = scope1;
		m_Scope2 = scope2;
		m_NotEquals = notEquals;
		// The fields are assigned before this check, but the exception still stops construction
		// with a null scope id.
		if (m_Scope1 == null || m_Scope2 == null)
			throw new NullPointerException("Scope identifier for instance equals must be non-null");
	}

	
	/**
	 * Scope ids resolve through the evaluation context when one is given; otherwise only a global
	 * scope id resolves, and instance must then be non-null to reach its session. An unresolved
	 * scope stays null. With no context and two non-global ids, both sides are null and equality
	 * is true; with one global and one non-global id, equality is false.
	 */
	public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
		EntityInstance scope1 = null;
		if (evalContext != null) {
			scope1 = evalContext.getScopeInstance(m_Scope1);
		} else if (Rulebase.isGlobalScopeId(m_Scope1)) {
			// Without an evaluation context, only the global scope can be resolved
			scope1 = instance.getSession().getGlobalEntityInstance();
		}
		EntityInstance scope2 = null;
		if (evalContext != null) {
			scope2 = evalContext.getScopeInstance(m_Scope2);
		} else if (Rulebase.isGlobalScopeId(m_Scope2)) {
			// Without an evaluation context, only the global scope can be resolved
			scope2 = instance.getSession().getGlobalEntityInstance();
		}
		// The comparison result is autoboxed to Boolean.
		if (m_NotEquals)
			return (scope1 != scope2);
		else
			return (scope1 == scope2);
	}

	public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter,
			Relevance expressionRelevance) {
		// Nothing to backwardChain for reference equality
	}

	public void acceptChildren(ExpressionVisitor visitor, Object arg) {
		// Nothing to do here
	}

	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	public short getFeatures() {
		return 4;
	}
	
	@Override
	public String toString() {
		return "PremiseInstanceEquals { scope1 = '" + m_Scope1 + "', scope2 = '" + m_Scope2 + "', not-equals = " + m_NotEquals + " }"; 
	}

	private static final long serialVersionUID = 5906658635182973445L;

}
