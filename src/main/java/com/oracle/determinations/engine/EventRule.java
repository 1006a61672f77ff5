package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.Collections;
import java.util.List;

/***************************************************************************************************
 * A {@link Rule} implementation that proves a boolean attribute of an entity based on the result
 * of evaluating a special boolean expression, the condition.
 */
public final class EventRule extends AbstractRule implements Cloneable
{
    private Expression m_Condition;
    private String m_ScopeId;
    private ExpressionResultHandler m_ResultHandler;
    private static final long serialVersionUID = -8835594178401702213L;

    public EventRule(Entity entity)
    {
        super(entity);
    }

    /**
     * Throws IllegalArgumentException for a non-boolean condition, and NullPointerException for a
     * null one because getValueType is called on it. A rule whose setter is never called keeps a
     * null condition.
     */
    public void setCondition(Expression condition) {
        // Bit 1 of the value type marks a boolean expression
        if ((condition.getValueType() & 1) != 0) {
            m_Condition = condition;
        } else {
            throw new IllegalArgumentException("Condition for expression rule value must be boolean: "+condition.toString()+" (event rule)");
        }
    }

    /*
     * setScopeId() - Sets a scope id into the expression rule.
     * @param scopeId scope identifier to identify a use of a special entity
     */
    public void setScopeId(String scopeId)
    {
        m_ScopeId = scopeId;
    }

    public void setResultHandler(ExpressionResultHandler handler)
    {
        m_ResultHandler = handler;
    }

    protected void think(EntityInstance instance)
    {
        // Evaluate the condition in the scope of the instance

        Object v;

        if (m_Condition != null)
        {
            // Without a scope id the condition is evaluated with a null context. A scoped context
            // is built on each call so that it binds the instance being evaluated.
            EvaluationContext ctx = null;
            if (m_ScopeId != null)
                ctx = new EvaluationContext(null, m_ScopeId, instance);

            v = m_Condition.evaluate(ctx, instance);
        }
        else
            v = null;

        // The handler is optional, and without one the result is discarded. With no condition, the
        // handler receives null.
        if (m_ResultHandler != null)
            m_ResultHandler.setValue(instance, this, v);
    }

    /**
     * Whether the rule's condition holds for the instance (so the event fires for it).
     */
    public boolean evaluate(EntityInstance instance)
    {
        if (m_Condition == null)
            return false;
        EvaluationContext ctx = (m_ScopeId != null) ? new EvaluationContext(null, m_ScopeId, instance) : null;
        return m_Condition.evaluate(ctx, instance) == Boolean.TRUE;
    }

    /** The name of the event this rule fires (e.g. "error", "warning"). */
    public String getEventName()
    {
        return (m_ResultHandler instanceof EventHandler) ? ((EventHandler) m_ResultHandler).getEventName() : null;
    }

    /**
     * The event's parameters for the instance: translated into the session's language (error and
     * warning texts) and with the instance's values substituted.
     */
    public String getSubstitutedParameters(EntityInstance instance)
    {
        if (!(m_ResultHandler instanceof EventHandler))
            return null;
        String parameters = ((EventHandler) m_ResultHandler).getTranslatedParameters(instance.getSession());
        return parameters == null ? null : SubstitutionUtils.getSubstitutedText(parameters, instance);
    }

    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
        EvaluationContext ctx = null;
        if (m_ScopeId != null)
            ctx = new EvaluationContext(null, m_ScopeId, instance);
        if (m_Condition != null)
        {
            m_Condition.backwardChain(ctx, instance, reporter, ruleRelevance);
        }
    }

    public void visitExpressions(ExpressionVisitor visitor, Object arg)
    {
        // If there is a condition, visit it

        if (m_Condition != null)
            visitor.visitExpression(m_Condition, arg);
    }

    public List getProvedObjects()
    {
        // This rule never reports proved objects. The list is the shared immutable empty list.
        return Collections.EMPTY_LIST;
    }

    public Object clone()
    {
        try
        {
            // The class implements Cloneable, so the checked exception is turned into an Error
            // instead of being declared.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error("Cannot clone a cloneable object: " + e.getClass().getName() + ": " + e.getMessage());
        }
    }

}
