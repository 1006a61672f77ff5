/*
 * Rounds or truncates a number to a given count of decimal places, with the operation fixed at
 * construction by a byte code. The constructor checks that code and that both operands carry a
 * numeric type bit; readResolve runs those checks again on deserialization. Evaluation scales the
 * value by a power of ten, shifts it by a half for rounding, cuts it to a whole number through a
 * long, and scales it back.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.LongDouble;

import java.io.ObjectStreamException;

public final class ExpressionRoundTrunc extends NonConditionalSimpleExpression {
    /**
     * Holds ROUND or TRUNCATE, because the constructor rejects every other code; the default
     * branches below are kept for any other value.
     */
    private final byte m_Op;
    public static final byte ROUND = (byte)1;
    public static final byte TRUNCATE = (byte)2;
    
    private static final long serialVersionUID = 8162590358292058583L;

    /**
     *  Construct the operator
     */
    public ExpressionRoundTrunc(byte op, Expression left, Expression right) {
        super(left, right);

        // The range test relies on ROUND and TRUNCATE being the consecutive values 1 and 2.
        if (op < ROUND || op > TRUNCATE)
            throw new IllegalArgumentException("Cannot decipher operator " + op);
        
        byte type = left.getValueType();
        if ((type & 0xc) == 0)
            throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type " + AttributeType.toString(type) + ": " + left.toString());

        type = right.getValueType();
        if ((type & 0xc) == 0) 
            throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type " + AttributeType.toString(type));
        
        m_Op = op;
    }

    /**
     *  Perform whatever operation we are meant to. Convert to LongDouble prior to the arithmetic
     *  so we don't get lossy arithmetic.
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        // The casts assume both params are non-null Numbers; the second is the count of decimal
        // places.
        double ld = ((Number)params[0]).doubleValue();
        double rd = ((Number)params[1]).doubleValue();
        double result = 0;

        LongDouble bd_ld = new LongDouble(ld);
        LongDouble bd_rd = new LongDouble(rd);

        switch (m_Op) {
            case ROUND:
                // The half is added away from zero, so with zero places 2.5 becomes 3.0 and -2.5
                // becomes -3.0 before the cut to a whole number.
                LongDouble bd_delta = (bd_ld.doubleValue() > 0) ? new LongDouble(0.5d) : new LongDouble(-0.5d);
                // The places count becomes a long power of ten, so a fractional count is cut down:
                // 2 gives 100, 1.5 gives 31.
                long precision = (long)Math.pow(10,bd_rd.doubleValue());
                LongDouble bd_precision = new LongDouble(precision);
                
                LongDouble bd_numerator = bd_ld.multiply(bd_precision).add(bd_delta);
                
                // Casting to long drops the fraction toward zero, and the signed half added above
                // is what turns this cut into a round.
                bd_numerator = new LongDouble((long) bd_numerator.doubleValue()); // converts to a whole number by removing fractional part (will get lost when using longValue())
                result = bd_numerator.divide(bd_precision).doubleValue();                
                break;
            case TRUNCATE:
                precision = (long)Math.pow(10,bd_rd.doubleValue());
                bd_precision = new LongDouble(precision);
                // With no half added, the cut goes toward zero: 7.89 with 1 place gives 78.9, then
                // 78, then 7.8, and -7.89 gives -7.8.
                bd_numerator = new LongDouble((long) bd_ld.multiply(bd_precision).doubleValue()); // converts to a whole number by removing fractional part  (will get lost when using longValue())
                result = bd_numerator.divide(bd_precision).doubleValue();                
                break;
            default:
                throw new IllegalArgumentException("Unknown operator specified for arithmetic numeric expression: " + m_Op);
        }

        ExpressionEvaluation.checkArithmeticResult(result);

        return new Double(result);
    }

    /**
     *  Returns the number/units part of the left sub-expression's type.
     */
    public byte getValueType() {
        // Applies the same mask the constructor tested, so the result type follows the left
        // operand and ignores the right.
        return (byte)(m_SubExpressions[0].getValueType() & 0xc);
    }

    @Override
    public String toString() {
        String type;
        
        switch (m_Op) {
            case ROUND:
                type = "Round";
                break;
            case TRUNCATE:
                type = "Truncate";
                break;
            default:
                type = "Unknown";
        }
        
        return "Expression" + type + " { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
    }
    
    // ---------------------------------------------------------------
    //  READ/WRITE REPLACEMENTS
    //
    //  Java Serialization specification - Section 6        
    // ---------------------------------------------------------------
    
    private Object readResolve() throws ObjectStreamException {
        // Rebuilding through the constructor makes a deserialized instance pass the operator and
        // type checks again.
        return new ExpressionRoundTrunc(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
    }
}
