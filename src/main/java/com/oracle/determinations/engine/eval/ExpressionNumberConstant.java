package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

/**
 *  <p>
 *  Number constant expression.
 *  </p>
 *
 */
public final class ExpressionNumberConstant extends SimpleExpression {
    private final Object m_Value;
    
    private static final long serialVersionUID = -8320074424455635171L;
    
    /**
     * ONE is a shared constant holding the value 1.0.
     */
    public static final ExpressionNumberConstant ONE = new ExpressionNumberConstant(1);
    
    /**
     *  Constructs a new number constant. This will be Java Double object.
     */
    public ExpressionNumberConstant(double v) {
        // v != v holds only for NaN, so together with the infinity checks the stored Double is
        // always finite.
        if ((v != v) || (v == Double.POSITIVE_INFINITY) || (v == Double.NEGATIVE_INFINITY))
            throw new IllegalArgumentException("Number value is an illegal value");
        
        m_Value = new Double(v);
    }
    
    /**
     * The same finiteness rule applies; a null value fails on isNaN().
     */
    public ExpressionNumberConstant(Double value) {
        if (value.isNaN() || value.isInfinite())
            throw new IllegalArgumentException("Number value is an illegal value");
        
        m_Value = value;
    }
    
    /**
     *  Construct a constant expression with just a temporal value at
     *  this fixed point.
     */
    public ExpressionNumberConstant(TemporalValue v) {
        // Temporal values are stored as given, without the finiteness check.
        m_Value = v;
    }

    /**
     * Returns the value for this slice
     */
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, 
                                Object[] params, Relevance[] relevance)
    {
        return m_Value;
    }

    /**
     *  Return the type.
     */
    public byte getValueType() {
        return AttributeType.NUMBER;
    }
    
    @Override
    public String toString() {
        return "ExpressionNumberConstant { value = " + m_Value + " }";
    }
}
