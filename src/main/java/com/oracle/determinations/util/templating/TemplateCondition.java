package com.oracle.determinations.util.templating;

/**
 * A condition split at its operator; for LOGIC_NOT the right expression is empty.
 */
final class TemplateCondition
{
	private final TemplateOperator operator;
	private final String leftExpression;
	private final String rightExpression;

	TemplateCondition(TemplateOperator operator, String leftExpression, String rightExpression)
	{
		this.operator = operator;
		this.leftExpression = leftExpression;
		this.rightExpression = rightExpression;
	}

	TemplateOperator getOperator()
	{
		return operator;
	}

	String getLeftExpression()
	{
		return leftExpression;
	}

	String getRightExpression()
	{
		return rightExpression;
	}
}
