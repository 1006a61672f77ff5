package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;

/**
 * A premise that compares an attribute value with fixed values, so a client can evaluate it
 * again as the user changes the input control of that attribute.
 */
public class ClientEvalExpression implements StateExpression
{
	private final ConditionalExpressionTemplate expression;
	private final InputInterviewControl attributeInputControl;
	private final EntityInstance instance;

	/**
	 * @param expression the premise
	 * @param attributeInputControl the input control on the screen for the premise's attribute (may be null)
	 * @param instance the entity instance the attribute is evaluated in
	 */
	public ClientEvalExpression(ConditionalExpressionTemplate expression, InputInterviewControl attributeInputControl, EntityInstance instance)
	{
		this.expression = expression;
		this.attributeInputControl = attributeInputControl;
		this.instance = instance;
	}

	public ConditionalExpressionTemplate getExpression()
	{
		return expression;
	}

	public InputInterviewControl getAttributeInputControl()
	{
		return attributeInputControl;
	}

	/**
	 * With an input control on the screen, the premise is evaluated on the value now in the input
	 * (which may not be in the session yet); otherwise on the attribute's value in the instance.
	 */
	public boolean evaluate()
	{
		if (attributeInputControl != null)
			return evaluateValue(expression, attributeInputControl.getValue());
		return evaluateExpression(expression, instance);
	}

	/**
	 * Evaluates an attribute premise in the given instance. EQUALS and NOT_EQUALS compare with the
	 * first value, IN and NOT_IN with all values; an unknown or uncertain attribute value (or a
	 * null instance) meets none of them. ALWAYS holds, NEVER does not. UNLESS negates the result.
	 */
	public static boolean evaluateExpression(ConditionalExpressionTemplate expr, EntityInstance inst)
	{
		boolean result;
		ExpressionOperator op = expr.getOp();
		if (op == ExpressionOperator.ALWAYS)
		{
			result = true;
		}
		else if (op == ExpressionOperator.NEVER || expr.getAttribute() == null || inst == null)
		{
			result = false;
		}
		else
		{
			return evaluateValue(expr, expr.getAttribute().getValue(inst));
		}
		return (expr.getExprType() == ExpressionType.UNLESS) ? !result : result;
	}

	/**
	 * Evaluates an attribute premise on a value (see evaluateExpression).
	 */
	public static boolean evaluateValue(ConditionalExpressionTemplate expr, Object val)
	{
		boolean result;
		ExpressionOperator op = expr.getOp();
		if (op == ExpressionOperator.ALWAYS)
		{
			result = true;
		}
		else if (op == ExpressionOperator.NEVER)
		{
			result = false;
		}
		else
		{
			if (val == null || val == Uncertain.INSTANCE)
			{
				result = false;
			}
			else if (op == ExpressionOperator.EQUALS || op == ExpressionOperator.NOT_EQUALS)
			{
				boolean equal = !expr.getValues().isEmpty() && valuesEqual(expr.getValues().get(0), val);
				result = (op == ExpressionOperator.EQUALS) == equal;
			}
			else if (op == ExpressionOperator.IN || op == ExpressionOperator.NOT_IN)
			{
				boolean found = false;
				for (Object v : expr.getValues())
				{
					if (valuesEqual(v, val))
					{
						found = true;
						break;
					}
				}
				result = (op == ExpressionOperator.IN) == found;
			}
			else
			{
				// RELEVANT and NOT_RELEVANT need the session's relevance data; the caller decides them
				result = false;
			}
		}
		return (expr.getExprType() == ExpressionType.UNLESS) ? !result : result;
	}

	/**
	 * Numbers compare by value (1 equals 1.0); anything else with equals.
	 */
	private static boolean valuesEqual(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return a != null && a.equals(b);
	}
}
