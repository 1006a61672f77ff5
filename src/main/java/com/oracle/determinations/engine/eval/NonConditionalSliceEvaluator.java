package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

/**
 * Because both {@link BaseFunctionExpression} and {@link NonConditionalSimpleExpression}
 * require common functionality relating to the cross-section of an Expression purely as a
 * function, this interface is an intermediate for the two.
 */
public interface NonConditionalSliceEvaluator {

    /**
     * Evaluate the expression from the current values of its sub-expressions.
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params);
}
