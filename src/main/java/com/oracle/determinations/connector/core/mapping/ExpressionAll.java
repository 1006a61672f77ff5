package com.oracle.determinations.connector.core.mapping;

/**
 * Matches every row.
 */
public final class ExpressionAll extends QueryExpression
{
}
