/*
 * Pairs an expression with the entity instance it is evaluated for, and evaluate passes both to
 * the expression together with the given context. equals and hashCode combine both fields, so two
 * pairs made from equal parts match, including as keys in hashed collections. Both fields are read
 * without a null check, so a null field fails in evaluate, equals and hashCode.
 */
package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.local.LocalEntityInstance;

import java.io.Serializable;

public final class ExpressionInstance implements Serializable {

    private final Expression m_Expression;
    private final LocalEntityInstance m_EntityInstance;

    private static final long serialVersionUID = -6276468954183114548L;

    public ExpressionInstance(Expression expression, LocalEntityInstance entityInstance) {
        super();

        m_Expression = expression;
        m_EntityInstance = entityInstance;
    }

    public Expression getExpression() {
        return m_Expression;
    }

    public LocalEntityInstance getEntityInstance() {
        return m_EntityInstance;
    }

    public Object evaluate(EvaluationContext evalContext) {
        return m_Expression.evaluate(evalContext, m_EntityInstance);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ExpressionInstance that = (ExpressionInstance) o;

        // Two pairs are equal only when they have the same class and both of their fields are
        // equal.
        if (!m_EntityInstance.equals(that.m_EntityInstance)) return false;
        if (!m_Expression.equals(that.m_Expression)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = m_Expression.hashCode();
        // The expression hash is multiplied by 31 before the entity hash is added, so swapping the
        // two values gives a different hash.
        result = 31 * result + m_EntityInstance.hashCode();
        return result;
    }

    public String toString() {
        return "ExpressionInstance { expression = " + m_Expression + "; entity instance = '" + m_EntityInstance + " }";
    }
}
