package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Base class for expressions that only need the value of the "current position" of any
 * temporal data to determine what the overall output should be. As a requirement,
 * these expressions need not be concerned about distributing relevance in the time line
 * across arguments.
 */
public abstract class NonConditionalSimpleExpression
    extends SimpleExpression
    implements NonConditionalSliceEvaluator {

    private static final long serialVersionUID = 8327216304217343674L;

    /**
     * Initialise the expression with a list of sub-expressions
     */
    public NonConditionalSimpleExpression(Expression subExpression) {
        // Sub-expressions appear in params in the same order as the constructor arguments.
        this(new Expression[] { subExpression });
    }

    /**
     * Convenience constructor
     */
    public NonConditionalSimpleExpression(Expression subExpression1, Expression subExpression2) {
        this(new Expression[] { subExpression1, subExpression2 });
    }

    /**
     * Convenience constructor
     */
    public NonConditionalSimpleExpression(Expression subExpression1, Expression subExpression2, Expression subExpression3) {
        this(new Expression[] { subExpression1, subExpression2, subExpression3 });
    }

    /**
     * Initialise the expression with a list of sub-expressions
     *
     * @param subExpressions the list of sub-expressions need to be evaluated for the expression
     */
    public NonConditionalSimpleExpression(Expression[] subExpressions) {

        super(subExpressions);
    }

    /**
     * Carry out special evaluation based on each sub-expressions evaluated value over the
     * time-line defined by the two given dates.
     */
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
                                Object[] params, Relevance[] relevance) {

        // Slicing and relevance are handed to ExpressionEvaluation. Passing this lets it call back
        // evaluateSliceNonConditional for the per-slice value.
        return ExpressionEvaluation.evaluateNonConditionalFunction(instance, startDate, endDate, params, relevance, this);
    }

    /**
     * Implementations receive params in sub-expression order and need not set any relevance.
     */
    public abstract Object evaluateSliceNonConditional(EntityInstance instance, Object[] params);

}
