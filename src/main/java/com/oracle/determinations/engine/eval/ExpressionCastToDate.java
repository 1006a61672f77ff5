package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.util.HaleyDateFormat;

/**
 * An expression that casts a text value into a date value, allowing decision sets that store
 * dates as text values to still be processed.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionCastToDate extends NonConditionalSimpleExpression
{
    public ExpressionCastToDate(Expression subExpression)
    {
        super(subExpression);
        // The operand must carry text bit 2. Any other type is rejected here at construction
        // rather than later at evaluation.
        if ((subExpression.getValueType() & 2) == 0)
        {
            throw new IllegalArgumentException("Cannot cast non-text values to dates: " +
                                               subExpression.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        Object result = params[0];
        // The value can be cast to String because the constructor accepted only text operands.
        return HaleyDateFormat.parseDate((String) result);
    }

    /** {@inheritDoc} */
    @Override
    public byte getValueType()
    {
        // 16, the same type code ExpressionCurrentDate reports.
        return AttributeType.DATE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "ExpressionCastToDate {}";
    }

    private static final long serialVersionUID = 4026341406470358576L;
}
