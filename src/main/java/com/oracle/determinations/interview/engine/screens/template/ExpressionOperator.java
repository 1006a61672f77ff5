package com.oracle.determinations.interview.engine.screens.template;

/**
 * The operator of a conditional expression. EQUALS and NOT_EQUALS compare the attribute value
 * with the first value of the expression, IN and NOT_IN with any of its values. ALWAYS and NEVER
 * ignore the attribute; RELEVANT and NOT_RELEVANT test whether the control collects relevant
 * information.
 */
public enum ExpressionOperator
{
	EQUALS,
	NOT_EQUALS,
	IN,
	NOT_IN,
	ALWAYS,
	NEVER,
	RELEVANT,
	NOT_RELEVANT
}
