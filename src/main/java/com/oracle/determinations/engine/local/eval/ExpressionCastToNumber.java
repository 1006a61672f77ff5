package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.local.LocalEntityInstance;

/**
 * An expression that casts a text value into a number, allowing decision sets that store
 * numbers as text values to still be processed.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionCastToNumber extends NonConditionalSimpleExpression
{
    public ExpressionCastToNumber(Expression subExpression)
    {
        super(subExpression);
        if ((subExpression.getValueType() & 2) == 0)
        {
            throw new IllegalArgumentException("Cannot cast non-text values to numbers: " +
                                               subExpression.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(LocalEntityInstance instance, Object[] params)
    {
        Object param = params[0];
        Object result = null;
        try {
        	// Any failure, including a null or non-String value, is rethrown as
        	// IllegalArgumentException naming the instance. For example "12.5" gives 12.5 and
        	// "abc" throws. Double.valueOf also accepts forms such as "1e3" and "NaN".
        	result = Double.valueOf((String) param);
        } catch (Exception e) {
        	throw new IllegalArgumentException("Entity instance '"
                    + instance.getName() + "'. " + "Cannot parse '" + param + "' as a number."
            );
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public byte getValueType()
    {
        return 4;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "ExpressionCastToNumber {}";
    }

    private static final long serialVersionUID = 2718319063562834045L;
}
