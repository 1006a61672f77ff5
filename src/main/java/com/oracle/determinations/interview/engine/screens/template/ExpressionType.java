package com.oracle.determinations.interview.engine.screens.template;

/**
 * Whether a conditional expression applies when its condition holds (IF) or when it does not
 * (UNLESS).
 */
public enum ExpressionType
{
	IF,
	UNLESS
}
