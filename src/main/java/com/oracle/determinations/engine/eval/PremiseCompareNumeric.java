/*
 * Builds a boolean premise that compares two numeric sub-expressions using one of six equality or
 * ordering operators. The constructor checks the operator code and that each side has a numeric
 * value type. The evaluated left and right values arrive as params[0] and params[1] through
 * NonConditionalSimpleExpression. evaluateSliceNonConditional turns the sign of
 * ExpressionUtils.compare into TRUE or FALSE. readResolve rebuilds each deserialized instance
 * through the constructor so those checks run again.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * Evaluates two non-null, valid numeric values, comparing them with each other
 * and inferring whether or not they satisfy the given condition.
 *
 */
public final class PremiseCompareNumeric extends NonConditionalSimpleExpression {

    // Comparison operation types
    public static final byte EQUALS = 1;
    public static final byte GREATER_THAN_EQUALS = 2;
    public static final byte GREATER_THAN = 3;    
    public static final byte LESS_THAN = 4;
    public static final byte LESS_THAN_EQUALS = 5;
    public static final byte NOT_EQUALS = 6;

    private final byte m_Op;
    
    private static final long serialVersionUID = 267332545342460062L;

    /**
     * Initialise the instance with the operation type,
     * and the values to compare.
     */
    public PremiseCompareNumeric(byte op, Expression left, Expression right) {

        super(left, right);

        // Codes 1 to 6 are contiguous, so this one range test covers all six operators and rejects
        // any other byte.
        if( op < EQUALS || op > NOT_EQUALS )
            throw new IllegalArgumentException("Cannot decipher operator "+op);

        // 0xc covers the numeric value types
        byte left_type = left.getValueType();
        if( (left_type & 0xc) == 0 )
            throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type "+AttributeType.toString(left_type)+
                ": "+left.toString());
        // Each side is checked on its own against the numeric mask, with no test that the two
        // share the same bits, so the left and right sides may carry different numeric types.
        byte right_type = right.getValueType();
        if( (right_type & 0xc) == 0 ) {
            throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type "+AttributeType.toString(right_type));
        }

        m_Op = op;
    }
    

    /**
     * Determine whether or not the given left and right expressions correctly evaluate
     * to what is defined by the operation type.
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        
        Object lv = params[0];
        Object rv = params[1];

        // The operators read only the sign of cmp: with cmp = 0, EQUALS, GREATER_THAN_EQUALS and
        // LESS_THAN_EQUALS give TRUE, while NOT_EQUALS, GREATER_THAN and LESS_THAN give FALSE.
        int cmp = ExpressionUtils.compare(lv, rv);

        boolean bComparison;

        switch(m_Op) {
            case EQUALS:
                bComparison = cmp == 0;
                break;

            case GREATER_THAN_EQUALS:
                bComparison = cmp >= 0;
                break;

            case GREATER_THAN:
                bComparison = cmp > 0;
                break;

            case LESS_THAN:
                bComparison = cmp < 0;
                break;

            case LESS_THAN_EQUALS:
                bComparison = cmp <= 0;
                break;

            case NOT_EQUALS:
                bComparison = cmp != 0;
                break;

            default:
                throw new IllegalStateException("Numeric comparison operator is in an unknown state");
        }

        return bComparison ? Boolean.TRUE : Boolean.FALSE;
    }

    public byte getValueType() {
        // boolean value type
        return AttributeType.BOOLEAN;
    }
    
    public String toString() {

        String aType;
        switch( m_Op ) {
            case EQUALS:
                aType = "Equals";
                break;

            case GREATER_THAN_EQUALS:
                aType = "GreaterThanOrEquals";
                break;

            case GREATER_THAN:
                aType = "GreaterThan";
                break;

            case LESS_THAN:
                aType = "LessThan";
                break;

            case LESS_THAN_EQUALS:
                aType = "LessThanOrEquals";
                break;

            case NOT_EQUALS:
                aType = "NotEquals";
                break;

            // Falls back to "Unknown" rather than throwing, so toString yields a string whatever
            // m_Op holds.
            default:
                aType = "Unknown";
                break;
        }

        return "PremiseNumeric"+aType+" { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
    }

    /**
     * Deserialization replaces the object read from the stream with the value returned here, so a
     * stored operator code outside 1 to 6 or a non-numeric side fails with
     * IllegalArgumentException instead of being loaded.
     */
    private Object readResolve() throws ObjectStreamException {
        return new PremiseCompareNumeric(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
    }
}
