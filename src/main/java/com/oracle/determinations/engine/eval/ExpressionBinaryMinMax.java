/*
 * Picks the larger or smaller of two operand values by their natural ordering, returning the
 * chosen operand object itself rather than a converted copy. The result type is fixed in the
 * constructor from the operand types. readResolve rebuilds the node through the constructor, so
 * deserialized instances are checked again.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * An expression that computes the maximum (or minimum) of two instances of the same type.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionBinaryMinMax extends NonConditionalSimpleExpression
{
    private final byte m_Op;
    private final byte m_Type;

    /**
     * Maximum operator.
     */
    public static final byte MAXIMUM = 1;

    /**
     * Minimum operator.
     */
    public static final byte MINIMUM = 2;

    public ExpressionBinaryMinMax(byte op, Expression left, Expression right)
    {
        super(new Expression[] { left, right });

        if (op < MAXIMUM || op > MINIMUM)
            throw new IllegalArgumentException("Cannot decipher operator " + op);

        byte leftType = left.getValueType();
        byte rightType = right.getValueType();
        // Operands that share any type bit are accepted whatever the type, keeping the shared
        // bits. Only when nothing is shared must both operands pass the 0xc test; the result then
        // becomes CURRENCY, and otherwise construction fails.
        if ((leftType & rightType) != 0)
            m_Type = (byte) (leftType & rightType);
        else
        {
            if ((leftType & 0xc) == 0 ||
                (rightType & 0xc) == 0)
            {
                throw new IllegalArgumentException(
                    "Cannot perform min/max expression on expression with mixed types " +
                    AttributeType.toString(leftType) + " and " + AttributeType.toString(rightType));
            }
            else
                m_Type = AttributeType.CURRENCY;
        }

        m_Op = op;
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        Object result;

        Object lv = params[0];
        Object rv = params[1];

        // compareTo needs lv to be Comparable with rv's class, otherwise a ClassCastException is
        // thrown at evaluation.
        int cmp = ((Comparable) lv).compareTo(rv);

        switch (m_Op)
        {
            case MAXIMUM:
                // On a tie (cmp 0) MAXIMUM returns the left value; for values 3 and 5, cmp is
                // negative, so 5 is returned.
                if (cmp < 0)
                    result = rv;
                else
                    result = lv;
                break;

            case MINIMUM:
                // On a tie MINIMUM returns the right value, so for equal operands the two
                // operators return different objects.
                if (cmp < 0)
                    result = lv;
                else
                    result = rv;
                break;

            default:
                throw new IllegalArgumentException(
                    "Unknown operator specified for arithmetic date expression: " + m_Op);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public byte getValueType()
    {
        return m_Type;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        String type;

        if (m_Op == MINIMUM)
            type = "Min";
        else
            type = "Max";

        return "ExpressionDate" + type + " { left = " + m_SubExpressions[0] +
               " ; right = " + m_SubExpressions[1] + " }";
    }

    private Object readResolve()
            throws ObjectStreamException
    {
        return new ExpressionBinaryMinMax(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
    }

    private static final long serialVersionUID = 6849854325173030120L;
}
