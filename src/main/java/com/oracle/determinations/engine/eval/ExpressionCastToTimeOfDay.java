package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.EntityInstance;

/**
 * An expression that casts a text value into a time-of-day value, allowing decision sets that store
 * text values representing times of day to still be processed.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionCastToTimeOfDay extends NonConditionalSimpleExpression
{
    public ExpressionCastToTimeOfDay(Expression subExpression)
    {
        super(subExpression);
        // Only text operands (bit 2) are accepted, so params[0] can be cast to String.
        if ((subExpression.getValueType() & 2) == 0)
        {
            throw new IllegalArgumentException("Can not cast non-text value to time of day: " +
                                               subExpression.toString());
        }
    }

    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        return TimeOfDay.parse((String) params[0]);
    }

    /** {@inheritDoc} */
    @Override
    public byte getValueType()
    {
        // -128 is the byte with only its top bit set (0x80), because 128 does not fit in a signed
        // byte.
        return AttributeType.TIME_OF_DAY;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "ExpressionCastToTimeOfDay {}";
    }

    private static final long serialVersionUID = 7484868432932545733L;
}
