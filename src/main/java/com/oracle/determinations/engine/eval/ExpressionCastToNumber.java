/*
 * Converts a sub-expression's value to a Double, rejecting at construction any sub-expression
 * whose value type lacks bit 2, and gives Uncertain.INSTANCE when parsing fails.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;

public final class ExpressionCastToNumber extends NonConditionalSimpleUnaryExpression
{
	public ExpressionCastToNumber(Expression subExpression)
	{
		super(subExpression);
		if ((subExpression.getValueType() & 2) == 0)
			throw new IllegalArgumentException("Cannot cast non-text values to numbers: " + subExpression.toString());
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
	{
		// params[0] holds the sub-expression's evaluated value, so a string such as "12.5" yields
		// the Double 12.5.
		Object param = params[0];
		Object result = null;

		try {
			// Double.valueOf accepts forms such as "1e3" or "NaN" and ignores surrounding
			// whitespace. Any failure, including a non-string value, yields uncertain.
			result = Double.valueOf((String)param);
		}
		catch (Exception e) {
			return Uncertain.INSTANCE;
		}

		return result;
	}

	@Override
	public byte getValueType()
	{
		// Reported as the type even when evaluation gives Uncertain.INSTANCE.
		return AttributeType.NUMBER;
	}

	@Override
	public String toString()
	{
		return "ExpressionCastToNumber {}";
	}
}
