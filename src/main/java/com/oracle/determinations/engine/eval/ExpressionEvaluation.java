/*
 * Holds static helpers shared by the expression classes, and its private constructor prevents
 * instances. evaluateNonConditionalFunction wraps a function whose result needs every argument: it
 * handles uncertain and unknown arguments, marks relevance, and calls the evaluator only when
 * every argument has a value. backwardChain decides whether an expression is chained into at all.
 * checkArithmeticResult stops non-finite numbers from leaving a calculation.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionEvaluation {
    public static final Expression[] EMPTY_EXPRESSIONS = new Expression[0];

    private ExpressionEvaluation() {
    }

    /**
     * Uncertain wins over unknown. For params {null, Uncertain} the result is Uncertain and only
     * index 1 is marked relevant. With no uncertain value, every parameter is marked relevant and
     * a single null makes the result null. A non-null relevance array needs at least params.length
     * entries.
     */
    public static Object evaluateNonConditionalFunction(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance, NonConditionalSliceEvaluator evaluator) {
        boolean uncertain = false;
        boolean unknown = false;
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                unknown = true;
            } else if (params[i] == Uncertain.INSTANCE) {
                uncertain = true;
                // Stopping at the first uncertain value is enough to choose the result, because
                // the loop below still marks every uncertain parameter.
                break;
            }
        }

        if (uncertain) {
            if (relevance != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == Uncertain.INSTANCE) {
                        relevance[i].setRelevance(startDate, endDate);
                    }
                }

            }
            return Uncertain.INSTANCE;
        }

        // Set the relevance
        if (relevance != null) {
            for (int i = 0; i < params.length; i++) {
                relevance[i].setRelevance(startDate, endDate);
            }
        }

        // Check for unknown, then evaluate
        if (unknown) {
            return null;
        }
        else {
            return evaluator.evaluateSliceNonConditional(instance, params);
        }
    }

    public static void backwardChain(EvaluationContext evalContext, Expression expression, EntityInstance instance, BackwardChainReporter reporter, Relevance relevance) {
        // The expression is chained into only when this relevance is set, or when the reporter
        // asks for everything with relevance.
        if (relevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE) {
            expression.backwardChain(evalContext, instance, reporter, relevance);
        }
    }
    
    /**
     * Zero, negative numbers and every other finite value pass through, and the three non-finite
     * cases each throw ArithmeticException.
     */
    public static void checkArithmeticResult(double result) {           
        if (Double.isNaN(result)) {
            throw new ArithmeticException("Numeric operation resulted in a NaN value");
        }
        if (result == Double.POSITIVE_INFINITY) {
            throw new ArithmeticException("Numeric operation resulted in a positive infinite value");
        }
        if (result == Double.NEGATIVE_INFINITY) {
            throw new ArithmeticException("Numeric operation resulted in a negative infinite value");
        }
    }
}
