package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;

import java.io.Serializable;

/**
 * An expression that obtains the current date at the time of the current session.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionCurrentDate
    implements Expression, Serializable
{
    /**
     * Constructs a new instance of this expression with the specified local rulebase.
     *
     * @param rulebase the local rulebase
     */
    public ExpressionCurrentDate(Rulebase rulebase)
    {
        // capture a reference to the hidden global current-date attribute
        Entity global = rulebase.getGlobalEntity();
        // The hidden attribute is looked up once here, so this expression stays bound to the
        // global entity of this rulebase.
        global_CurrentDate = global.getHiddenAttribute("_auto_current_date");
    }

    /**
     * Returns the current_date global attribute captured by this expression.
     *
     * @return the current_date global attribute captured by this expression
     */
    public Attribute getCurrentDateAttribute()
    {
        return global_CurrentDate;
    }

    /** {@inheritDoc} */
    public void acceptChildren(ExpressionVisitor visitor, Object arg)
    {
    }

    /** {@inheritDoc} */
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance,
                              BackwardChainReporter reporter, Relevance expressionRelevance)
    {
    }

    /** {@inheritDoc} */
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
    {
        // The value always comes from the session's global entity instance; the instance passed in
        // only supplies the session.
        return global_CurrentDate.getValue(instance.getSession().getGlobalEntityInstance());
    }

    /** {@inheritDoc} */
    public byte getValueType()
    {
        return AttributeType.DATE;
    }

    /** {@inheritDoc} */
    public short getFeatures()
    {
        // Feature 0 keeps ContributingAttributeVisitor from treating this as an attribute
        // reference, and acceptChildren is empty. The hidden date attribute is therefore never
        // collected, and backwardChain reports nothing either.
        return 0;
    }

    private Attribute global_CurrentDate;

    private static final long serialVersionUID = 3147852462894969381L;
}
