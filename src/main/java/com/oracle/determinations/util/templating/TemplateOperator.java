package com.oracle.determinations.util.templating;

/**
 * The operators of #if and #elseif conditions.
 */
enum TemplateOperator
{
	LOGIC_AND,
	LOGIC_OR,
	LOGIC_NOT,
	EQUAL,
	NOT_EQUAL,
	GREATER_THAN,
	GREATER_THAN_EQUAL,
	LESS_THAN,
	LESS_THAN_EQUAL
}
