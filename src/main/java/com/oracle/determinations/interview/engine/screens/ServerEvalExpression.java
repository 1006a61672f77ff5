package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

/**
 * A premise on an attribute that has no input control on the screen, so only the server can
 * evaluate it (in the given entity instance).
 */
public class ServerEvalExpression implements StateExpression
{
	private final ConditionalExpressionTemplate expression;
	private final EntityInstance instance;

	public ServerEvalExpression(ConditionalExpressionTemplate expression, EntityInstance instance)
	{
		this.expression = expression;
		this.instance = instance;
	}

	public ConditionalExpressionTemplate getExpression()
	{
		return expression;
	}

	public boolean evaluate()
	{
		return ClientEvalExpression.evaluateExpression(expression, instance);
	}
}
