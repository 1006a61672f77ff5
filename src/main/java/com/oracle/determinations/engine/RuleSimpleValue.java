package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionEvaluation;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;

/**
 * Rule that sets a value to an attribute if given condition is true.<br/>
 * If the attribute <code>a</code> has type <code>t</code>, we have<br/>
 * <code>Rule v of a with c:t, d:t</code>,
 * where
 * <ul>
 * <li>v is the name of the rule</li>
 * <li>a is the attribute set by the rule</li>
 * <li>c is the condition of the rule, i.e. a boolean expression</li>
 * <li>d is the value set by the rule, i.e. a t expression</li>
 * </ul>
 * This rule behaves as follows:
 * <ul>
 * <li>if c is TRUE, returns d</li>
 * <li>if c is FALSE, returns the false value of the rule, or null if there is none</li>
 * <li>if c is UNCERTAIN, returns null for a heuristic rule and uncertain otherwise</li>
 * </ul>
 */
public final class RuleSimpleValue extends AbstractAttributeRule implements SliceEvaluator {

    /** Value given as an inference in case of TRUE condition. */
    private Expression m_TrueValue;

    /** Expression that must be true for the given value to be used. */
    private Expression m_Condition;

    /** ID of the scope associated with this rule. */
    private String m_ScopeId;

    private static final long serialVersionUID = -3686508267736552047L;

    //---------------------------------------------------------------------------------------------------------------

    public RuleSimpleValue(final Attribute attr) {
        super(attr);
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Set the TRUE value for the rule, i.e. the value inferred
     * if the input condition for the rule is true.
     * @throws IllegalArgumentException if the attribute and the value have incompatible types.
     */
    public void setTrueValue(final Expression trueValue) {
        final byte attrType = m_Attribute.getValueType();

        // If the attribute type has any bit of 0xc set, the value only needs one of those bits.
        // For example, an attribute of 0x4 accepts a value of 0x8.
        if ((attrType & 0xc) != 0) {
            if ((trueValue.getValueType() & 0xc) == 0) {
                throw new IllegalArgumentException(
                    "Cannot set true value to given expression, type incompatible " +
                    "with the attribute " + m_Attribute.getName() + ": " +
                    AttributeType.toString(attrType) + " cannot be set from " +
                    AttributeType.toString(trueValue.getValueType())
                );
            }
        }
        else if ((attrType & trueValue.getValueType()) == 0) {
            throw new IllegalArgumentException(
                "Cannot set true value to given expression, type incompatible " +
                "with the attribute " + m_Attribute.getName() + ": " +
                AttributeType.toString(attrType) + " cannot be set from " +
                AttributeType.toString(trueValue.getValueType())
            );
        }

        m_TrueValue = trueValue;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Set the condition in which the TRUE value is to be inferred.
     * @throws IllegalArgumentException if expression is not boolean.
     */
    public void setCondition(final Expression condition) {
        // Only bit 1 of the condition's value type is checked; other bits may also be set.
        if ((condition.getValueType() & 1) != 0) {
            m_Condition = condition;
        }
        else {
            throw new IllegalArgumentException("Condition for simple rule value must be boolean: " +
                                               condition.toString() + " (rule " + m_Attribute.toString() + ')');
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    public void setScopeId(String scopeId) {
        m_ScopeId = scopeId;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Execute the auto-chaining for the rule.
     */
    protected void think(final EntityInstance instance) {
        // A user-set value takes precedence; the rule infers nothing for that instance.
        if (m_Attribute.isUserSet(instance)) {
            return;
        }

        EvaluationContext ctx = null;
        // Without a scope id, a null context is passed to every evaluation.
        if (m_ScopeId != null) {
            ctx = new EvaluationContext(null, m_ScopeId, instance);
        }

        final Object v = m_Condition.evaluate(ctx, instance);

        // Identity comparison means only the Boolean.TRUE and Boolean.FALSE constants take these
        // branches. Any other Boolean object falls to the last branch and is inferred as is.
        if (Boolean.TRUE == v) {
            m_Attribute.inferValue(instance, m_TrueValue.evaluate(ctx, instance));
            // never runs
            boolean bRepeat = false;
            while (bRepeat) {
                m_TrueValue.evaluate(ctx, instance);
            }
        }
        else if (Boolean.FALSE == v) {
            if (m_FalseValue != null) {
                m_Attribute.inferValue(instance, m_FalseValue.evaluate(ctx, instance));
            }
            else {
                m_Attribute.inferValue(instance, null);
            }
        }
        else if (v instanceof TemporalValue) {
            // The slot order (0 condition, 1 true value, 2 false value) must match the indexes
            // used in evaluateSlice and the relevance array.
            final Object [] params = new Object[3];

            params[0] = v;
            // Both values are evaluated up front because different slices may take either branch.
            params[1] = m_TrueValue.evaluate(ctx, instance);
            if (m_FalseValue != null) {
                params[2] = m_FalseValue.evaluate(ctx, instance);
            }
            else {
                params[2] = null;
            }

            m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, params, null, this));
        }

        // if this is a heuristic rule, stop processing with the uncertain
        else if (v == Uncertain.INSTANCE && isHeuristicRule()) {
            m_Attribute.inferValue(instance, null);
        }
        else {
            m_Attribute.inferValue(instance, v);
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    public Object evaluateSlice(final EntityInstance instance,
                                final YearMonthDay startDate,
                                final YearMonthDay endDate,
                                final Object [] params,
                                final Relevance [] relevance) {
        final Object c = params[0];
        // The condition is relevant in every slice, whatever its value.
        Relevance.setRelevance(relevance, 0, startDate, endDate);

        // Unlike think, this uses equals, so any Boolean equal to TRUE or FALSE matches.
        if (Boolean.TRUE.equals(c)) {
            Relevance.setRelevance(relevance, 1, startDate, endDate);
            return params[1];
        }

        if (Boolean.FALSE.equals(c)) {
            Relevance.setRelevance(relevance, 2, startDate, endDate);
            return params[2];
        }

        // if this is a heuristic rule, stop processing with the uncertain
        if (Uncertain.INSTANCE == c) {
            if (isHeuristicRule()) {
                return null;
            }
            else {
                return Uncertain.INSTANCE;
            }
        }
        else {
            // For any other condition value, including null, both values are marked relevant and
            // the slice has no value.
            Relevance.setRelevance(relevance, 1, startDate, endDate);
            Relevance.setRelevance(relevance, 2, startDate, endDate);
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    public void backwardChain(final EntityInstance instance,
                              final BackwardChainReporter reporter,
                              final Relevance ruleRelevance) {
        EvaluationContext ctx = null;
        if (m_ScopeId != null) {
            ctx = new EvaluationContext(null, m_ScopeId, instance);
        }

        // With ALL flags, every expression is reported as always relevant without being evaluated.
        if (reporter.getFlags() == BackwardChainFlags.ALL) {
            m_Condition.backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
            m_TrueValue.backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
            if (m_FalseValue != null) {
                m_FalseValue.backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
            }
            return;
        }

        final Object [] params = new Object[3];
        final Relevance [] relevance = Relevance.create(3);

        // Values are evaluated once. The slice pass then fills relevance per slot (0 condition, 1
        // true value, 2 false value).
        params[0] = ExpressionUtils.checkedEvaluate(ctx, m_Condition, instance);
        params[1] = ExpressionUtils.checkedEvaluate(ctx, m_TrueValue, instance);

        if (m_FalseValue != null) {
            params[2] = ExpressionUtils.checkedEvaluate(ctx, m_FalseValue, instance);
        }

        TemporalEvaluation.backwardChainWithSlices(instance,
                                                   ruleRelevance,
                                                   params,
                                                   null,
                                                   this,
                                                   relevance);

        // Each expression is reported with the relevance its slot received across slices.
        ExpressionEvaluation.backwardChain(ctx, m_Condition, instance, reporter, relevance[0]);
        ExpressionEvaluation.backwardChain(ctx, m_TrueValue, instance, reporter, relevance[1]);

        if (m_FalseValue != null) {
            ExpressionEvaluation.backwardChain(ctx, m_FalseValue, instance, reporter, relevance[2]);
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Implementation of the method visiting the expressions contained in this
     * rule through the given visitor.
     */
    public void visitExpressions(final ExpressionVisitor visitor, final Object arg) {
        // Visit order is the condition, then the true value, then the false value when present.
        visitor.visitExpression(m_Condition, arg);
        visitor.visitExpression(m_TrueValue, arg);

        if (m_FalseValue != null) {
            visitor.visitExpression(m_FalseValue, arg);
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Regular toString implementation.
     */
    public String toString() {
        return "RuleSimpleValue { Entity = " +
               m_Entity +
               " ; attribute = " +
               m_Attribute +
               " ; condition = " +
               m_Condition +
               " ; true value = " +
               m_TrueValue +
               " ; false value = " +
               m_FalseValue +
               " }";
    }
}
