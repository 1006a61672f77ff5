/*
 * Builds a boolean premise that compares two date or date/time sub-expressions using one of four
 * ordering operators. The constructor validates the operator code and checks that both sides share
 * a value type. NonConditionalSimpleExpression supplies the evaluated left and right values as
 * params[0] and params[1]. evaluateSliceNonConditional then maps the sign of
 * ExpressionUtils.compare onto the chosen operator. readResolve re-runs the constructor's
 * validation whenever an instance is deserialized.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * As part of a valid premise expression this compares two arguments,
 * and outputs a condition representing whether or not the condition is met or not.
 *
 */
public final class PremiseCompareDate extends NonConditionalSimpleExpression {

    // Comparison operation types
    public static final byte GREATER_THAN_EQUALS = 1;
    public static final byte GREATER_THAN = 2;    
    public static final byte LESS_THAN = 3;
    public static final byte LESS_THAN_EQUALS = 4;

    private final byte m_Op;
    
    private static final long serialVersionUID = 23405060639043300L;

    /**
     * Initialise the instance with the operation type,
     * and the values to compare.
     */
    public PremiseCompareDate(byte op, Expression left, Expression right) {

        super(left, right);

        // Operator codes form the contiguous range 1 to 4, so one range test rejects every other
        // byte, for example 0 or 5.
        if( op < GREATER_THAN_EQUALS || op > LESS_THAN_EQUALS )
            throw new IllegalArgumentException("Cannot decipher operator "+op);

        // 0x50 covers the date/time value types
        byte typeLeft = left.getValueType();
        if( (typeLeft & 0x50) == 0 )
            throw new IllegalArgumentException("Cannot perform comparison expression on left expression with type "+AttributeType.toString(typeLeft));
        byte typeRight = right.getValueType();
        if( (typeRight & 0x50) == 0 )
            throw new IllegalArgumentException("Cannot perform comparison expression on right expression with type "+AttributeType.toString(typeRight));

        // Passing the mask on each side is not enough: the two type values must also share at
        // least one bit, so two date/time types with no bit in common are rejected.
        if( (typeLeft & typeRight) == 0 )
            throw new IllegalArgumentException("Types must be the same for comparison expressions");

        m_Op = op;
    }
    

    /**
     * Determine whether or not the given left and right expressions correctly evaluate
     * to what is defined by the operation type.
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {

        Object lv = params[0];
        Object rv = params[1];

        // Only the sign of the comparison is used: a result of -2 (left earlier) makes LESS_THAN
        // and LESS_THAN_EQUALS true and both greater-than operators false.
        int cmp = ExpressionUtils.compare(lv, rv);
        boolean bComparison;

        switch(m_Op) {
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

            default:
                throw new IllegalStateException("Text comparison operator is in an unknown state");
        }      

        // Returns the shared Boolean constants rather than new Boolean objects.
        return bComparison ? Boolean.TRUE : Boolean.FALSE;
    }
    
    public byte getValueType() {
        // boolean value type
        return AttributeType.BOOLEAN;
    }
    
    public String toString() {

        String aType;
        switch( m_Op ) {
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

            default:
                aType = "Unknown";
                break;
        }

        return "PremiseCompareDates" + aType + " { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
    }

    /**
     * Java serialization calls this after reading the fields, and the freshly constructed copy
     * replaces the object read from the stream, so the operator and type checks in the constructor
     * also apply to deserialized data.
     */
    private Object readResolve() throws ObjectStreamException {
        return new PremiseCompareDate(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
    }
}
