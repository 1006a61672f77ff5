/*
 * Builds an addition or subtraction node over two operand expressions whose static types pass a
 * numeric bit test, fixing the result type at construction. At evaluation the base class supplies
 * the operand values in params, in the order given to super. The two doubles are combined through
 * LongDouble, passed to ExpressionEvaluation.checkArithmeticResult and returned boxed. readResolve
 * rebuilds the node through the constructor, so deserialized instances go through the same checks.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.LongDouble;

import java.io.ObjectStreamException;

/**
 * An addition/subtraction expression.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionAddSubtract extends NonConditionalSimpleExpression
{
    private final byte m_Op;
    private final byte m_Type;

    /**
     * The add operator.
     */
    public static final byte ADD = 1;

    /**
     * The subtract operator.
     */
    public static final byte SUBTRACT = 2;

    public ExpressionAddSubtract(byte op, Expression left, Expression right)
    {
        super(left, right);

        // Only ADD and SUBTRACT are accepted, so the default branch in evaluateSliceNonConditional
        // is not reached for constructed instances.
        if (op < ADD || op > SUBTRACT)
            throw new IllegalArgumentException("Cannot decipher operator " + op);

        byte leftType = left.getValueType();
        // A type with no bit in 0xc is rejected; the error text treats such a type as non-numeric.
        if ((leftType & 0xc) == 0)
        {
            throw new IllegalArgumentException(
                "Cannot perform numeric expression on left expression with type " +
                AttributeType.toString(leftType) + ": " + left.toString());
        }

        byte rightType = right.getValueType();
        if ((rightType & 0xc) == 0)
        {
            throw new IllegalArgumentException(
                "Cannot perform numeric expression on right expression with type " +
                AttributeType.toString(rightType));
        }

        // Operands with a shared type bit keep just the shared bits, so two operands of one type
        // give that type; types with no common bit fall back to CURRENCY.
        if ((leftType & rightType) == 0)
            m_Type = AttributeType.CURRENCY;
        else
            m_Type = (byte) (leftType & rightType);

        m_Op = op;
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        // values are numeric, so we know we're working with doubles all the time
        double result = 0.0;
        double ld = ((Number) params[0]).doubleValue();
        double rd = ((Number) params[1]).doubleValue();

        // Both values are wrapped in LongDouble so the add or subtract runs there, and only the
        // final result is converted back to double.
        LongDouble bd_ld = new LongDouble(ld);
        LongDouble bd_rd = new LongDouble(rd);

        switch (m_Op)
        {
            case ADD:
                result = bd_ld.add(bd_rd).doubleValue();
                break;

            case SUBTRACT:
                result = bd_ld.subtract(bd_rd).doubleValue();
                break;

            default:
                throw new IllegalArgumentException(
                    "Unknown operator specified for arithmetic numeric expression: " + m_Op);
        }
        ExpressionEvaluation.checkArithmeticResult(result);
        return new Double(result);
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

        switch (m_Op)
        {
            case ADD:
                type = "Add";
                break;

            case SUBTRACT:
                type = "Subtract";
                break;

            default:
                type = "Unknown";
        }
        return "ExpressionNumeric" + type + " { left = " + m_SubExpressions[0] +
               " ; right = " + m_SubExpressions[1] + " }";
    }

    /**
     * Recreates the object through the constructor, so a deserialized operator and operand types
     * are validated again and m_Type is recomputed.
     */
    private Object readResolve()
            throws ObjectStreamException
    {
        return new ExpressionAddSubtract(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
    }

    private static final long serialVersionUID = -2775300832859983645L;
}
