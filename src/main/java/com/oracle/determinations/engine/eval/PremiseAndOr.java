package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;

import java.util.Arrays;

/**
 * An and/or expression. For AND it returns false if any argument evaluates to false and true if all
 * arguments evaluate to true; for OR it returns true if any argument evaluates to true and false if all
 * arguments evaluate to false.
 *
 * Otherwise, unknown is returned if at least one argument evaluates to null, and uncertain is returned
 * if at least one argument evaluates to uncertain and none to null.
 */
public final class PremiseAndOr extends SimpleExpression {

    private static final long serialVersionUID = -3766002841811383521L;

    /**
     * Any other op value passes the constructor but makes evaluate and evaluateSlice throw
     * IllegalStateException. toString labels it PremiseOr.
     */
    public static final int AND = 1;
    public static final int OR = 2;

    private final int m_Op;

    /**
     * Initialise the expression with the operator (AND or OR) and the boolean child premises.
     */
    public PremiseAndOr(int op, Expression[] children) {
        super(children);
        m_Op = op;

        // Only the boolean bit is tested, so a child whose value type has other bits set as well
        // is accepted.
        for(int i=0; i < children.length; i++) {
            // 1 is the boolean value type
            if((children[i].getValueType() & 1) == 0)
                throw new IllegalArgumentException("Child premise of and/or operator must be boolean");
        }
    }

    /**
     * This is the entry point to this class. When this method is called,
     * this  expressions children (premise) will be evaluated. It is here
     * (in the evaluation of children) that short-circuiting is achieved.
     * As soon as the first child expression evaluates to FALSE (for AND) or
     * TRUE (for OR), then the result is returned. This operation makes
     * the assumption that the calling context is not a regular slice
     * evaluation.
     * 
     * @param evalContext the context to use to evaluate the sub-expressions
     * @param instance the entity instance object over which the evaluation is to be made
     * @return the evaluation of all children PREMISE arguments combined given and/or logic.
     */
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
        Boolean shortCircuitValue = null;

        if( m_Op == AND )
            shortCircuitValue = Boolean.FALSE;
        else if( m_Op == OR )
            shortCircuitValue = Boolean.TRUE;
        else
            throw new IllegalStateException("Unrecognised boolean logic expression type");

        Object[] values = new Object[m_SubExpressions.length];
        for(int i=0; i<m_SubExpressions.length; i++) {
            values[i] = m_SubExpressions[i].evaluate(evalContext, instance);
            // Later children are never evaluated once one equals the short-circuit value. Only a
            // plain Boolean matches, since the test uses equals.
            if( shortCircuitValue.equals(values[i]) ) {
                return shortCircuitValue;
            }
        }

        // Reached only when no child short-circuited, so every entry in values has been evaluated.
        return TemporalEvaluation.evaluateWithSlices(instance, values, getTemporalSliceMask(), this);
    }

    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
                                Object[] params, Relevance[] relevance) {
        return evaluateSlice(m_Op, startDate, endDate, params, relevance);
    }

    public static Object evaluateSlice(int op, YearMonthDay startDate, YearMonthDay endDate, Object[] params,
                                       Relevance[] relevance) {
        Boolean shortCircuitValue = null;
        Boolean continueValue = null;

        if( op == AND ) {
            shortCircuitValue = Boolean.FALSE;
            continueValue = Boolean.TRUE;
        }
        else if( op == OR ) {
            shortCircuitValue = Boolean.TRUE;
            continueValue = Boolean.FALSE;
        }
        else
            throw new IllegalStateException("Unrecognised boolean logic expression type");

        int count = params.length;
	// Starting at continueValue means an empty parameter list gives TRUE for AND and FALSE for OR.
	Object result = continueValue;

        for( int loop = 0; loop < count; ++loop ) {
            Object value = params[loop];

            // A short-circuit value wins even after null or Uncertain has been seen: AND over
            // [null, FALSE] gives FALSE.
            if( shortCircuitValue.equals(value) ) {
                result = shortCircuitValue;
                break;
            }
            else if( value == null )
                result = null;
            else if( value == Uncertain.INSTANCE ) {
                // Null outranks Uncertain regardless of order: AND over [Uncertain, null] and AND
                // over [null, Uncertain] both give null.
                if( result != null )
                    result = Uncertain.INSTANCE;
            }

            // anything else is ignored; therefore "continueValue" will remain current
        }

        // Relevance is set for every parameter index, including those after the point where the
        // loop above broke.
        if( relevance != null ) {
            // Update the relevance
            if( continueValue.equals(result) || result == null ) {
                // All date/times are relevant to a continuing or unknown result
                for( int loop = 0; loop < count; ++loop)
                    relevance[loop].setRelevance(startDate, endDate);
            }
            else if( result == Uncertain.INSTANCE ) {
                // In an AND situation, all maybes and trues are relevant
                // In an OR situation all maybes and falses are relevant
                for( int loop = 0; loop < count; ++loop ) {
                    // Only parameters that could still change an Uncertain result are marked:
                    // Uncertain ones and those equal to continueValue.
                    if( params[loop] == Uncertain.INSTANCE || continueValue.equals(params[loop]) )
                        relevance[loop].setRelevance(startDate, endDate);
                }
            }
            else if( shortCircuitValue.equals(result) ) {
                // All instances of <false> are relevant for AND, and <true> for OR
                for( int loop = 0; loop < count; ++loop ) {
                    // Every parameter holding the short-circuit value is marked, not just the
                    // first one found.
                    if( shortCircuitValue.equals( params[loop] ) )
                        relevance[loop].setRelevance(startDate, endDate);
                }
            }
        }

        return result;
    }

    /**
     * This must stay 1, the boolean bit that the constructor requires of each child.
     */
    public byte getValueType() {
        // boolean value type
        return AttributeType.BOOLEAN;
    }

    public String toString() {
        String str;
        if( m_Op == AND )
            str = "PremiseAnd";
        else
            str = "PremiseOr";
        return str + "{ children = " + Arrays.asList(m_SubExpressions).toString() + " }";
    }
}
