/*
 * Computes division, integer division or modulus of two numeric sub-expressions for one time
 * slice. The constructor rejects an operator outside DIVIDE..MODULUS and any operand type with
 * neither bit of 0xc set, then fixes the result type once. evaluateSlice receives both operand
 * values already evaluated in params. A zero left value gives 0 whatever the right value is, and
 * only the left operand is marked relevant. Otherwise both operands are marked relevant, unknown
 * (null) is returned before uncertain, and any arithmetic result is passed through
 * ExpressionEvaluation.checkArithmeticResult. readResolve rebuilds the object through the
 * constructor, so deserialized instances are validated again.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.LongDouble;

import java.io.ObjectStreamException;

public final class ExpressionDivMod extends SimpleExpression {

    public static final byte DIVIDE = 1;
    public static final byte INTEGER_DIVIDE = 2;
    public static final byte MODULUS = 3;

    private final byte m_Op;
    private final byte m_Type;

    private static final long serialVersionUID = 7301445585503445625L;

    public ExpressionDivMod(byte op, Expression left, Expression right) {
        super(left, right);

        if (op < DIVIDE || op > MODULUS) {
            throw new IllegalArgumentException("Cannot decipher operator " + op);
        }
        byte leftType = left.getValueType();
        if ((leftType & 0xc) == 0) {
            throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type " + AttributeType.toString(leftType) + ": " + left.toString());
        }
        byte rightType = right.getValueType();
        if ((rightType & 0xc) == 0) {
            throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type " + AttributeType.toString(rightType));
        }

        // if both of type are same, we will save same, else PRODUCT_DIS_TYPE
        if (leftType == rightType) {
            // When both types match, true division always yields NUMBER, while integer divide and
            // modulus keep the shared operand type.
            if (op == DIVIDE) {
                m_Type = AttributeType.NUMBER;
            } else {
                m_Type = leftType;
            }
        } else {
            // Mixed operand types give CURRENCY for every operator.
            m_Type = AttributeType.CURRENCY;
        }
        m_Op = op;
    }

    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance) {
        Object leftValue = params[0];
        Object rightValue = params[1];

        boolean leftUnknown = (leftValue == null);
        boolean leftUncertain = (leftValue == Uncertain.INSTANCE);
        boolean rightUnknown = (rightValue == null);
        boolean rightUncertain = (rightValue == Uncertain.INSTANCE);

        // A zero left hand value gives zero, whatever the right hand value is
        boolean leftIsZero = false;
        if (!leftUnknown && !leftUncertain) {
            // If we have integer division, truncate the left hand value before
            // checking if it's zero
            if (m_Op == INTEGER_DIVIDE) {
                // The cast truncates toward zero, so a left value of 0.7 or -0.9 counts as zero
                // here and the result is 0 even when the right value is unknown, uncertain or
                // zero.
                if ((long) ((Number) leftValue).doubleValue() == 0) {
                    leftIsZero = true;
                }
            } else if (((Number) leftValue).doubleValue() == 0.0) {
                leftIsZero = true;
            }
        }
        if (leftIsZero) {
            // Only index 0 is marked relevant, because the right value played no part in this
            // result.
            Relevance.setRelevance(relevance, 0, startDate, endDate);

            // This return comes before any division, so 0 divided by 0 gives 0 rather than an
            // error.
            return (new Double(0));
        }

        // From here on both operands decide the result, so both are marked relevant for this
        // slice.
        if (relevance != null) {
            relevance[0].setRelevance(startDate, endDate);
            relevance[1].setRelevance(startDate, endDate);
        }

        // Unknown wins over uncertain: a null left value with an uncertain right value returns
        // null.
        if (leftUnknown || rightUnknown) {
            return null;
        } else if (leftUncertain || rightUncertain) {
            return Uncertain.INSTANCE;
        } else {
            double leftNV = ((Number) leftValue).doubleValue();
            double rightNV = ((Number) rightValue).doubleValue();
            double result = 0.0;
            switch (m_Op) {
                case DIVIDE:
                    LongDouble left = new LongDouble(leftNV);
                    LongDouble right = new LongDouble(rightNV);
                    // Both values go through LongDouble for the division, and the quotient is
                    // turned back into a double before the check below.
                    result = (left.divide(right)).doubleValue();
                    break;

                case INTEGER_DIVIDE:
                    // Both sides are truncated to long before dividing: 7.9 and 2.5 become 7 and
                    // 2, giving 3. A right value between -1 and 1 truncates to 0, and long
                    // division by zero throws ArithmeticException.
                    result = ((long) leftNV) / ((long) rightNV);
                    break;

                case MODULUS:
                    // Java's double remainder keeps the sign of the left value, so -7 % 3 is -1. A
                    // zero right value gives NaN, which the check below rejects.
                    result = leftNV % rightNV;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown operator specified for arithmetic numeric expression: " + m_Op);
            }
            
            // This throws ArithmeticException for NaN or either infinity, so a non-finite value is
            // never returned.
            ExpressionEvaluation.checkArithmeticResult(result);            

            return (new Double(result));
        }
    }

    public byte getValueType() {
        return m_Type;
    }

    public String toString() {
        String name;
        switch (m_Op) {
            case DIVIDE:
                name = "Divide";
                break;
            case INTEGER_DIVIDE:
                name = "IntegerDivide";
                break;
            case MODULUS:
                name = "Modulus";
                break;
            default:
                name = "Unknown";
                break;
        }

        return "ExpressionNumeric" + name + " { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
    }

    /**
     * Going through the constructor re-runs the operator and type checks and recomputes m_Type
     * from the sub-expressions' current value types.
     */
    private Object readResolve() throws ObjectStreamException {
        return new ExpressionDivMod(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
    }
}
