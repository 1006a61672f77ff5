/*
 * Infers an attribute's value from an ordered table of condition/value rows plus the optional
 * default held in m_FalseValue. addRow keeps two parallel lists whose entries at the same index
 * form one row, and think walks the rows in order, stopping at the first condition that is TRUE,
 * uncertain or null. Once a condition yields a TemporalValue, think packs rows into a flat array
 * of condition/value pairs and passes it to TemporalEvaluation with this rule as the
 * SliceEvaluator, and evaluateSlice reads that array for one date range. backwardChain builds the
 * same pair layout to find which expressions are relevant before reporting them.
 */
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

import java.util.ArrayList;
import java.util.List;

/**
 * Table-based rule for setting the value of an attribute.<br/>
 * If the attribute <code>a</code> has type <code>t</code>, we have<br/>
 * <code>Rule v of a with c<sub>1</sub>:t, d<sub>1</sub>:t, ..., c<sub>n</sub>:t, d<sub>n</sub>:t INF d</code>,
 * where
 * <ul>
 * <li>v is the name of the rule</li>
 * <li>a is the attribute set by the rule</li>
 * <li>c<sub>i</sub> is the condition of the rule on row i, i.e. a boolean expression</li>
 * <li>d<sub>i</sub> is the value set by the rule on row i, i.e. a t expression</li>
 * <li>d is the default values set by the rule, i.e. a t expression</li>
 * </ul>
 * This rule behaves as follows: <ul>
 * <li>if one c<sub>i</sub> is TRUE, then it returns the corresponding d<sub>i</sub></li>
 * <li>if c<sub>1</sub>, ..., c<sub>i-1</sub> are FALSE and c<sub>i</sub> is UNCERTAIN, it returns null for a
 *   heuristic rule and uncertain otherwise, without looking at c<sub>i+1</sub>, ..., c<sub>n</sub></li>
 * <li>if c<sub>1</sub>, ..., c<sub>n</sub> are all FALSE, then it returns d</li>
 * </ul>
 */
public final class RuleTableValue
    extends AbstractAttributeRule
    implements SliceEvaluator {

    /**
     * Row values, index-aligned with m_Conditions; addRow appends to both lists together so row i
     * is always (m_Conditions[i], m_Values[i]).
     */
    private final List m_Values = new ArrayList(5);        // list (Expression)

    /**
     * Row conditions, checked in list order, so insertion order decides which row wins when
     * several are TRUE.
     */
    private final List m_Conditions = new ArrayList(5);   // list (Expression)

    /**
     * ID of the scope associated with this rule.
     * May be null if this rule does not use any scope.
     */
    private String m_ScopeId = null;

    private static final long serialVersionUID = 1087992620803757078L;

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     * @param attr attribute this rule concludes on.
     */
    protected RuleTableValue(Attribute attr) {
        super(attr);
    }

    //---------------------------------------------------------------------------------------------------------------

    public void setScopeId(String scopeId) {
        // With a null scope, think and backwardChain evaluate with a null EvaluationContext
        // instead of a scoped one.
        m_ScopeId = scopeId;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Add a row to this table rule.
     * @param condition condition for this row. Must be boolean.
     * @param value value for the row. It must be an expression with a compatible type
     * with the attribute's type.
     * @throws IllegalArgumentException if the expressions have incompatible types.
     */
    public void addRow(final Expression condition, final Expression value) {
        // Rejects a condition whose value type lacks bit 1, the same test RuleSimpleValue applies
        // to its condition.
        if ((condition.getValueType() & 1) == 0) {
            throw new IllegalArgumentException("Condition for table rule value must be boolean");
        }

        final byte attrType = m_Attribute.getValueType();

        // When the attribute type has any bit of mask 0xc set, the value only needs some bit of
        // that mask too; otherwise the two types must share at least one bit.
        if ((attrType & 0xc) != 0) {
            if ((value.getValueType() & 0xc) == 0) {
                throw new IllegalArgumentException(
                    "Cannot set table row value to given expression, type " +
                    "incompatible with the attribute " + m_Attribute.getName() + ": " +
                    AttributeType.toString(attrType) + " cannot be set from " +
                    AttributeType.toString(value.getValueType())
                );
            }
        }
        else if ((attrType & value.getValueType()) == 0) {
            throw new IllegalArgumentException(
                "Cannot set table row value to given expression, type incompatible " +
                "with the attribute " + m_Attribute.getName() + ": " +
                AttributeType.toString(attrType) + " cannot be set from " +
                AttributeType.toString(value.getValueType())
            );
        }

        // Both lists are appended only after all checks pass, so a rejected row leaves the table
        // unchanged.
        m_Values.add(value);
        m_Conditions.add(condition);
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Implementation of the atomic inference for this rule.
     */
    protected void think(final EntityInstance instance) {
        if (m_Attribute.isUserSet(instance)) {
            return;
        }

        // With zero rows the loop is skipped and the default (or null) is inferred directly.
        final int nCount = m_Conditions.size();

        // temporalAcc stays null until a temporal condition appears; it then receives pairs
        // starting at that row, so earlier rows (none of which concluded) are not stored.
        Object [] temporalAcc = null;
        int temporalCount = 0;
        boolean bHasTemporal = false;

        EvaluationContext ctx = null;
        if (m_ScopeId != null) {
            ctx = new EvaluationContext(null, m_ScopeId, instance);
        }

        for (int idx = 0; idx < nCount; idx++) {
            final Expression condition = (Expression) m_Conditions.get(idx);
            final Object v = condition.evaluate(ctx, instance);

            // The array is sized 2n+2 so there is room for every remaining row plus the closing
            // TRUE/default pair added after the loop.
            if ((v instanceof TemporalValue) && !bHasTemporal) {
                temporalAcc = new Object[nCount * 2 + 2];
                bHasTemporal = true;
            }

            // From the first temporal row on, every row's value is evaluated eagerly, because
            // different date ranges may select different rows.
            if (bHasTemporal) {
                temporalAcc[temporalCount++] = v;
                temporalAcc[temporalCount++] = ((Expression) m_Values.get(idx)).evaluate(ctx, instance);
            }

            // In the temporal case the concluding row is the last stored pair, so each slice that
            // reaches it stops there; unused trailing entries are never read.
            if (Boolean.TRUE == v) {
                if (bHasTemporal) {
                    m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance,
                                                                                           temporalAcc,
                                                                                           null,
                                                                                           this));
                }
                else {
                    // Only the chosen row's value is evaluated when no condition was temporal.
                    m_Attribute.inferValue(instance, ((Expression) m_Values.get(idx)).evaluate(ctx, instance));
                }
                return;
            }
            else if (v == Uncertain.INSTANCE) {
                // An uncertain condition ends the table without looking at later rows; the
                // heuristic-or-uncertain choice is made here or, for temporal tables, per slice in
                // evaluateSlice.
                if (bHasTemporal) {
                    m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance,
                                                                                           temporalAcc,
                                                                                           null,
                                                                                           this));
                }
                else if (isHeuristicRule()) {
                    m_Attribute.inferValue(instance, null);
                }
                else {
                    m_Attribute.inferValue(instance, v);
                }
                return;
            }
            else if (v == null) {
                // A null condition also ends the table with a null result; think passes a null
                // relevance array, so evaluateSlice stops at this pair too.
                if (bHasTemporal) {
                    m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance,
                                                                                           temporalAcc,
                                                                                           null,
                                                                                           this));
                }
                else {
                    m_Attribute.inferValue(instance, v);
                }
                return;
            }
            // any other condition value => we continue in the loop
        }

        // no row concluded if we reach this code
        if (bHasTemporal) {
            // A TRUE condition paired with the default lets evaluateSlice pick the default in any
            // slice where all stored rows were FALSE.
            temporalAcc[temporalCount++] = Boolean.TRUE;

            if (m_FalseValue != null) {
                temporalAcc[temporalCount++] = m_FalseValue.evaluate(ctx, instance);
            }
            else {
                temporalAcc[temporalCount++] = null;
            }

            m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance,
                                                                                   temporalAcc,
                                                                                   null,
                                                                                   this));
        }
        else if (m_FalseValue != null) {
            // Non-temporal case where every row's condition was FALSE, or some non-concluding
            // value: the default is inferred, or null when there is none.
            m_Attribute.inferValue(instance, m_FalseValue.evaluate(ctx, instance));
        }
        else {
            m_Attribute.inferValue(instance, null);
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    public Object evaluateSlice(final EntityInstance instance,
                                final YearMonthDay startDate,
                                final YearMonthDay endDate,
                                final Object [] params,
                                final Relevance [] relevance) {
        // params holds pairs [c0, d0, c1, d1, ..., TRUE, default]; conditions sit at even indexes
        // and their values at the next odd index.
        final int len = params.length;
        boolean foundConclusion = false;
        Object conclusion = null;

        int idx = 0;

        // Example: params [FALSE, d0, TRUE, d1, TRUE, dflt] gives idx 0 FALSE, step to idx 2,
        // TRUE, conclusion d1, and only indexes 0 to 3 are marked relevant.
        while (idx < len) {
            // Every condition reached in this slice is relevant, since its outcome decided whether
            // later rows are considered.
            Relevance.setRelevance(relevance, idx, startDate, endDate);

            final Object v = params[idx];

            if (v == Boolean.TRUE) {
                Relevance.setRelevance(relevance, idx + 1, startDate, endDate);

                // A null found earlier keeps priority over a later TRUE row, which still marks its
                // value relevant.
                if (!foundConclusion) {
                    conclusion = params[idx + 1];
                }

                break;
            }

            // The value index is marked relevant for a null condition as well, although the
            // conclusion is null.
            if (v == null) {
                Relevance.setRelevance(relevance, idx + 1, startDate, endDate);

                if (!foundConclusion) {
                    foundConclusion = true;
                    conclusion = null;

                    // With a relevance array the loop continues past a null condition only to mark
                    // later rows relevant; the conclusion stays null.
                    if (relevance == null) {
                        // short-cut for checking if no more relevance has
                        // to be computed
                        break;
                    }
                }
            }
            else if (v == Uncertain.INSTANCE) {
                // Heuristic rules turn uncertainty into null, matching think's non-temporal
                // branch.
                if (isHeuristicRule()) {
                    conclusion = null;
                    break;
                }
                if (!foundConclusion) {
                    conclusion = Uncertain.INSTANCE;
                }
                break;
            }

            // Any other condition value (such as FALSE) moves to the next pair; the final TRUE
            // pair stops the loop for arrays built by think or backwardChain.
            idx += 2;
        }

        return conclusion;
    }

    //---------------------------------------------------------------------------------------------------------------

    public void backwardChain(final EntityInstance instance,
                              final BackwardChainReporter reporter,
                              final Relevance ruleRelevance) {
        EvaluationContext ctx = null;
        if (m_ScopeId != null) {
            ctx = new EvaluationContext(null, m_ScopeId, instance);
        }

        // The relevance array mirrors the params layout: 2 entries per row plus the closing
        // default pair.
        final int count = m_Conditions.size();
        final Relevance [] relevance = Relevance.create(2 * count + 2);

        // When every expression is to be reported, each row and the default are backward chained
        // with ALWAYS relevance and no slicing is done.
        if (reporter.getFlags() == BackwardChainFlags.ALL) {
            for (int idx = 0; idx < count; idx++) {
                ((Expression) m_Conditions.get(idx)).backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
                ((Expression) m_Values.get(idx)).backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
            }
            if (m_FalseValue != null) {
                m_FalseValue.backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
            }
            return;
        }

        // Values are only filled for rows whose condition is TRUE; the other value slots stay
        // null.
        final Object [] params = new Object[2 * count + 2];

        for (int idx = 0; idx < count; idx++) {
            params[idx * 2] = ExpressionUtils.checkedEvaluate(ctx, ((Expression) m_Conditions.get(idx)), instance);
            if (params[idx * 2] == Boolean.TRUE) {
                params[idx * 2 + 1] = ExpressionUtils.checkedEvaluate(ctx, ((Expression) m_Values.get(idx)), instance);
            }
        }

        // dummy conclusion
        params[count * 2] = Boolean.TRUE;

        // Without a default the last slot stays null, and its relevance is not used further below.
        if (m_FalseValue != null) {
            params[count * 2 + 1] = ExpressionUtils.checkedEvaluate(ctx, m_FalseValue, instance);
        }

        // This fills relevance per expression from the slice results, which the loops below pass
        // to each expression's backward chaining.
        TemporalEvaluation.backwardChainWithSlices(instance,
                                                   ruleRelevance,
                                                   params,
                                                   null,
                                                   this,
                                                   relevance);

        // Condition i uses relevance[2i] and its value uses relevance[2i + 1], matching the params
        // layout.
        for (int idx = 0; idx < count; idx++) {
            ExpressionEvaluation.backwardChain(ctx,
                                               (Expression) m_Conditions.get(idx),
                                               instance,
                                               reporter,
                                               relevance[idx * 2]);

            ExpressionEvaluation.backwardChain(ctx,
                                               (Expression) m_Values.get(idx),
                                               instance,
                                               reporter,
                                               relevance[idx * 2 + 1]);
        }

        // The default's relevance comes from index 2n + 1, the slot that follows the dummy TRUE
        // condition.
        if (m_FalseValue != null) {
            ExpressionEvaluation.backwardChain(ctx,
                                               m_FalseValue,
                                               instance,
                                               reporter,
                                               relevance[count * 2 + 1]);
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Implementation of the method visiting the expressions contained in this
     * rule through the given visitor.
     */
    public void visitExpressions(final ExpressionVisitor visitor, final Object arg) {
        final int nCount = m_Conditions.size();

        // Visits each condition before its value, row by row, then the default, the same order the
        // rows are evaluated in.
        for (int i = 0; i < nCount; i++) {
            final Expression condition = (Expression) m_Conditions.get(i);
            final Expression value = (Expression) m_Values.get(i);

            visitor.visitExpression(condition, arg);
            visitor.visitExpression(value, arg);
        }

        if (m_FalseValue != null) {
            visitor.visitExpression(m_FalseValue, arg);
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Regular toString implementation.
     */
    public String toString() {
        final StringBuffer buffer = new StringBuffer(120);

        buffer.append("RuleSimpleValue { Entity = ");
        buffer.append(m_Entity);
        buffer.append(" ; attribute = ");
        buffer.append(m_Attribute);

        final int count = m_Conditions.size();
        for (int i = 0; i < count; i++) {
            buffer.append(" ; condition = ");
            buffer.append(m_Conditions.get(i));
            buffer.append(" ; true value = ");
            buffer.append(m_Values.get(i));
        }

        buffer.append(" ; false value = ");
        buffer.append(m_FalseValue);
        buffer.append(" }");

        return buffer.toString();
    }
}
