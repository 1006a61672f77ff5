/*
 * Converts a text value to a date-time in the rulebase's time zone. It tries the ISO parse first
 * and then the default parse, and gives Uncertain when both throw.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;

public final class ExpressionCastToDateTime extends NonConditionalSimpleUnaryExpression
{
	public ExpressionCastToDateTime(Expression subExpression)
	{
		super(subExpression);
		// The subexpression's value type must have bit 2 set; otherwise construction fails.
		if ((subExpression.getValueType() & 2) == 0)
			throw new IllegalArgumentException("Cannot cast non-text values to dates: " + subExpression.toString());
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
	{
		Object result = params[0];
		try {
			return DateTimeFormatter.parseISO(instance.getEntity().getRulebase().getTimeZone(), (String)result);
		}
		catch (Exception e) {
			// A value that is not a String also fails both attempts through the cast, so it gives
			// Uncertain as well.
			try {
				return DateTimeFormatter.parseDefault(instance.getEntity().getRulebase().getTimeZone(), (String)result);
			}
			catch (Exception inner) {
				// This will catch all of the parse exceptions
				return Uncertain.INSTANCE;
			}
		}
	}

	@Override
	public byte getValueType()
	{
		return AttributeType.DATETIME;
	}

	@Override
	public String toString()
	{
		return "ExpressionCastToDateTime {}";
	}
}
