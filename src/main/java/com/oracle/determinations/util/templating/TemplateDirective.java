package com.oracle.determinations.util.templating;

/**
 * A directive with its parts:
 * <ul>
 * <li>IF and ELSEIF: the condition as expression; the IF's operations hold the branches, with
 * ELSEIF directives and {@link #ELSE_DIRECTIVE} between them.</li>
 * <li>FOREACH: the loop variable, the list expression and the body.</li>
 * <li>SET: the variable and the expression, or an expression macro for a single value such as a
 * method call or a string.</li>
 * <li>PARSE: the template name expression.</li>
 * <li>MACRO: the name as variable, the parameters ("$a $b") as expression, and the body.</li>
 * <li>CUSTOM_MACRO: the macro name as variable and the arguments ("$x 2") as expression.</li>
 * </ul>
 */
final class TemplateDirective implements TemplateOperation
{
	private static final TemplateOperation[] NO_OPERATIONS = new TemplateOperation[0];

	/** The #else boundary of an IF; compared by identity. */
	static final TemplateDirective ELSE_DIRECTIVE = new TemplateDirective(TemplateDirectiveType.ELSE, null, null, null);

	private final TemplateDirectiveType directiveType;
	private final String variable;
	private final String expression;
	private final TemplateMacro expressionMacro;
	private TemplateOperation[] operations = NO_OPERATIONS;

	TemplateDirective(TemplateDirectiveType directiveType, String variable, String expression, TemplateMacro expressionMacro)
	{
		this.directiveType = directiveType;
		this.variable = variable;
		this.expression = expression;
		this.expressionMacro = expressionMacro;
	}

	TemplateDirectiveType getDirectiveType()
	{
		return directiveType;
	}

	String getVariable()
	{
		return variable;
	}

	String getExpression()
	{
		return expression;
	}

	TemplateMacro getExpressionMacro()
	{
		return expressionMacro;
	}

	TemplateOperation[] getOperations()
	{
		return operations;
	}

	void setOperations(TemplateOperation[] operations)
	{
		this.operations = operations == null ? NO_OPERATIONS : operations;
	}
}
