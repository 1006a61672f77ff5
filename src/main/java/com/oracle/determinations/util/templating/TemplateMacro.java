package com.oracle.determinations.util.templating;

/**
 * A value to evaluate: a reference such as "$order.getTotal()" or "$name", or a literal (a
 * double-quoted string, a whole number, true or false). For a method call the arguments are
 * given separately and the expression ends in "()".
 */
final class TemplateMacro
{
	private static final TemplateMacro[] NO_ARGUMENTS = new TemplateMacro[0];

	private final String expression;
	private final TemplateMacro[] arguments;

	TemplateMacro(String expression)
	{
		this(expression, NO_ARGUMENTS);
	}

	TemplateMacro(String expression, TemplateMacro[] arguments)
	{
		this.expression = expression;
		this.arguments = arguments == null ? NO_ARGUMENTS : arguments;
	}

	String getExpression()
	{
		return expression;
	}

	TemplateMacro[] getArguments()
	{
		return arguments;
	}

	@Override
	public String toString()
	{
		return expression;
	}
}
