package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AbstractRule;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;

import java.io.Serializable;

/**
 * An expression representing an attribute reference, which is in turn evaluated.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionAttributeRef
        implements Expression, Serializable
{
    private final Attribute m_Attribute;
    private final Expression m_SilentExpression;
    private final Expression m_InvisibleExpression;

    /**
     * Constructs an attribute reference expression with the specified underlying attribute and
     * constant silent and invisible references.
     *
     * @param attribute the underlying attribute
     *
     * @throws NullPointerException if the attribute is <tt>null</tt>
     */
    public ExpressionAttributeRef(Attribute attribute)
    {
        m_Attribute = attribute;
        if (attribute == null)
            throw new NullPointerException("Local attribute reference cannot be null");
        // Missing silent and invisible expressions become the FALSE constant, so evaluation never
        // has to test them for null.
        m_SilentExpression = PremiseConstant.FALSE_VALUE;
        m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
    }

    /**
     * Constructs an attribute reference expression with the specified underlying attribute and
     * silent and invisible expressions.
     *
     * @param attribute the underlying attribute
     * @param silentExpression the expression that indicates whether this attribute reference is
     * silent, or <tt>null</tt> if not silent at all
     * @param invisibleExpression the expression that indicates whether this attribute reference is
     * invisible, or <tt>null</tt> if not invisible at all
     *
     * @throws NullPointerException if the attribute is <tt>null</tt>
     */
    public ExpressionAttributeRef(Attribute attribute,
                                  Expression silentExpression,
                                  Expression invisibleExpression)
    {
        m_Attribute = attribute;

        if (attribute == null)
            throw new NullPointerException("Local attribute reference cannot be null");

        if (silentExpression == null)
            m_SilentExpression = PremiseConstant.FALSE_VALUE;
        else
            m_SilentExpression = silentExpression;

        if (invisibleExpression == null)
            m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
        else
            m_InvisibleExpression = invisibleExpression;
    }

    /** {@inheritDoc} */
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
    {
        // The evaluation context is ignored; the attribute is evaluated directly on the given
        // instance.
        return m_Attribute.evaluate(instance);
    }

    /** {@inheritDoc} */
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance,
                              BackwardChainReporter reporter, Relevance expressionRelevance)
    {
        // An instance of a different entity is rejected before anything is reported.
        if (instance.getEntity() != m_Attribute.getEntity())
            throw new IllegalArgumentException("Entity instance does not match expected entity");

        AbstractRule rule = m_Attribute.getProvingRule();
        // Only values with a proving rule that the user has not set are chained into. User-set
        // attributes and attributes without a rule are reported as leaves.
        if (rule != null && ! m_Attribute.isUserSet(instance))
        {
            // Identity comparison: only a result that is Boolean.TRUE counts. False, null or any
            // other object means not silent.
            boolean silent =
                m_SilentExpression.evaluate(evalContext, instance) == Boolean.TRUE;
            boolean invisible =
                m_InvisibleExpression.evaluate(evalContext, instance) == Boolean.TRUE;

            // A false return skips both the descent into the proving rule and the matching leave
            // call, so enter and leave stay paired.
            if (reporter.enterAttributeInstance(instance, m_Attribute, silent, invisible,
                                                expressionRelevance))
            {
                rule.backwardChain(instance, reporter, expressionRelevance);
                reporter.leaveAttributeInstance(instance, m_Attribute, silent, invisible);
            }
        }
        else
        {
            // Leaves carry only the invisible flag; the silent expression is not evaluated on this
            // path.
            boolean invisible =
                m_InvisibleExpression.evaluate(evalContext, instance) == Boolean.TRUE;
            reporter.markAttributeInstance(instance, m_Attribute, invisible, expressionRelevance);
        }
    }

    /** {@inheritDoc} */
    public void acceptChildren(ExpressionVisitor visitor, Object arg)
    {
    }

    /** {@inheritDoc} */
    public byte getValueType()
    {
        return m_Attribute.getValueType();
    }

    /** {@inheritDoc} */
    public short getFeatures()
    {
        // Feature 8 is the bit ContributingAttributeVisitor tests before casting to this class.
        return 8;
    }

    /**
     * Returns the local attribute contained within this expression.
     *
     * @return the local attribute contained within this expression
     */
    public Attribute getAttribute()
    {
        return m_Attribute;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "Attribute {" + m_Attribute.toString() + '}';
    }

    private static final long serialVersionUID = -3265453858941307986L;
}
