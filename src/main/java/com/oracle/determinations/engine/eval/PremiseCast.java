package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

/**
 * Casts the input value to a boolean representation. This expression must only be used by the System
 * Attribute Resolution Factor when the data type of the attribute being resolved for is of type
 * Boolean.
 */
public final class PremiseCast extends NonConditionalSimpleExpression {

    private static final long serialVersionUID = 4321358893526448825L;

    /**
     * Initialise the expression with the text sub-expression to cast.
     */
    public PremiseCast(Expression subExpression) {

        super(subExpression);

        // 2 is the text value type
        if ((subExpression.getValueType() & 2) == 0) {
            // Only the text bit is tested, so a sub-expression with several type bits passes as
            // long as one of them is text.
            throw new IllegalArgumentException("Cannot cast non-text values to booleans: " + subExpression.toString());
        }
    }

    /**
     * Convert the input value to a boolean expression: "true" text (ignoring case) converts to
     * Boolean.TRUE, all else converts to Boolean.FALSE
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {

        Object result = params[0];
        // Boolean.valueOf gives TRUE only for "true" in any case; a null string gives FALSE. A
        // non-String value throws ClassCastException.
        return Boolean.valueOf((String)result);
    }

    public byte getValueType() {
        // boolean value type
        return AttributeType.BOOLEAN;
    }

    public String toString() {
        return "PremiseCast {}";
    }
}
