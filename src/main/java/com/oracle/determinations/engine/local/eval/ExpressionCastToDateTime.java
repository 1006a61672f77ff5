package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.local.LocalEntityInstance;
import com.oracle.determinations.engine.util.HaleyDateFormat;

/**
 * An expression that casts a text value into a date-time value, allowing decision sets that store
 * date-times as text values to still be processed.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionCastToDateTime extends NonConditionalSimpleExpression
{
    public ExpressionCastToDateTime(Expression subExpression)
    {
        super(subExpression);
        // Only operands with text bit 2 are accepted, so evaluation can cast the value to String.
        if ((subExpression.getValueType() & 2) == 0)
        {
            throw new IllegalArgumentException("Cannot cast non-text values to dates: " +
                                               subExpression.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(LocalEntityInstance instance, Object[] params)
    {
        Object result = params[0];
        // This calls parse, while ExpressionCastToDate calls parseDate. The two casts differ only
        // in this call and in the reported type.
        return HaleyDateFormat.parse((String) result);
    }

    /** {@inheritDoc} */
    @Override
    public byte getValueType()
    {
        // 64, the same type code ExpressionCurrentTime reports.
        return 64;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "ExpressionCastToDateTime {}";
    }

    private static final long serialVersionUID = 4457254236196518597L;
}
