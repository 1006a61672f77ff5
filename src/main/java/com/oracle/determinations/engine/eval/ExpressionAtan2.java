/*
 * Computes the arctangent of the left value over the right value as a NUMBER, from two operand
 * expressions whose types pass the same 0xc numeric bit test as the other arithmetic nodes. The
 * angle is checked by ExpressionEvaluation.checkArithmeticResult and returned boxed, and
 * readResolve rebuilds the node through the constructor.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * An arctangent expression that takes two numeric arguments.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionAtan2 extends NonConditionalSimpleExpression
{
    public ExpressionAtan2(Expression left, Expression right)
    {
        super(left, right);

        byte type = left.getValueType();
        if ((type & 0xc) == 0)
        {
            throw new IllegalArgumentException(
                "Cannot perform numeric expression on left expression with type " +
                AttributeType.toString(type) + ": " + left.toString());
        }
        type = right.getValueType();
        if ((type & 0xc) == 0)
        {
            throw new IllegalArgumentException(
                "Cannot perform numeric expression on right expression with type " +
                AttributeType.toString(type));
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        Object lv = params[0];
        Object rv = params[1];

        double ld = ((Number) lv).doubleValue();
        double rd = ((Number) rv).doubleValue();

        // Math.atan2 takes the left value as y and the right value as x and returns radians from
        // -pi to pi, using both signs to pick the quadrant; for example atan2(1, 1) is about 0.785
        // and atan2(1, -1) is about 2.356.
        double result = Math.atan2(ld, rd);
        ExpressionEvaluation.checkArithmeticResult(result);

        return new Double(result);
    }

    @Override
    public byte getValueType()
    {
        // The result is NUMBER whatever the operand types are.
        return AttributeType.NUMBER;
    }

    @Override
    public String toString()
    {
        return "ExpressionAtan2 { left = " + m_SubExpressions[0] +
               " ; right = " + m_SubExpressions[1] + " }";
    }

    private Object readResolve()
            throws ObjectStreamException
    {
        return new ExpressionAtan2(m_SubExpressions[0], m_SubExpressions[1]);
    }

    private static final long serialVersionUID = -8363854040954858755L;
}
