package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;

public final class ExpressionPower extends SimpleExpression {

    private static final long serialVersionUID = -7469152192306807940L;

    public ExpressionPower(Expression left, Expression right) {
        super(left, right);

        byte type = left.getValueType();
        // Both operands must carry the number or units bits (0xc).
        if ((type & 0xc) == 0)
            throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type " + AttributeType.toString(type));

        type = right.getValueType();
        if ((type & 0xc) == 0) 
            throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type " + AttributeType.toString(type));
        
        // we want the ability to do Number ^ Number
        // we also want the ability to do Units ^ Number
    }

    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, 
			                    YearMonthDay endDate, Object[] params, Relevance[] relevance) {
    	
    	/*
    	 *  if right value is 0, then value is 1.0 even if that left value is null
    	 *  exponent can be any Number. with a big one, you'll get +Infinity as result
    	 *  with a negative one, you'll get small result
    	 *  with fractional and negative, you might get square root operation (which can fail)
    	 */
    	
    	Object lv =  params[0];
        Object rv =  params[1];

        boolean lvUnknown = lv == null;
        boolean lvUncertain = lv == Uncertain.INSTANCE;
        
        boolean rvUnknown = rv == null;
        boolean rvUncertain = rv == Uncertain.INSTANCE;
        
        // basically pow to the 0 is 1
        // don't want NPE error if infinite recursive thing is on the left or right
		if (!rvUnknown && !rvUncertain && ((Number)rv).doubleValue() == 0) {
			// ^ 0
			
			if (relevance!= null) relevance[1].setRelevance(startDate, endDate); // must set relevance for right value

			return new Double(1.0);
		}

		// With an uncertain exponent the base is marked relevant only when it is known.
		if (rvUncertain) {
			if (relevance != null) {
				relevance[1].setRelevance(startDate, endDate);
				if (!lvUnknown) {
					relevance[0].setRelevance(startDate, endDate);
				}
			}
			return Uncertain.INSTANCE;
		} else {
			if (relevance != null) {
				relevance[0].setRelevance(startDate, endDate);
				relevance[1].setRelevance(startDate, endDate);
			}
			
			// An unknown operand wins over an uncertain base, so the result is null and not
			// Uncertain.
			if ((lvUnknown) || (rvUnknown))
				return null;
			
			if (lvUncertain)
				return Uncertain.INSTANCE;
			else {
				double ld = ((Number)lv).doubleValue();
				double rd = ((Number)rv).doubleValue();
				
				// Math.pow can return NaN, e.g. (-8)^0.5, or infinity, e.g. 10^400. The result
				// goes through checkArithmeticResult before it is boxed.
				double result = Math.pow(ld, rd);

	    	    ExpressionEvaluation.checkArithmeticResult(result);
	    	    
	    	    return new Double(result);
			}
		}
    }

    /**
     * Only the left operand's type decides the result type; the exponent's type is ignored.
     */
    public byte getValueType() {
    	/*
    	 * The result keeps the number/units part of the left value expression's type
    	 */
  
        return (byte)(m_SubExpressions[0].getValueType()&0xc );
    }
    
    @Override
    public String toString() {
        return "ExpressionPower { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
    }
   
    // ---------------------------------------------------------------
    //  READ/WRITE REPLACEMENTS
    //
    //  Java Serialization specification - Section 6        
    // ---------------------------------------------------------------
    
    private Object readResolve() throws ObjectStreamException {
        return new ExpressionPower(m_SubExpressions[0], m_SubExpressions[1]);
    }
}
