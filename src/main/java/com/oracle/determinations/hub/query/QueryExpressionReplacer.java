package com.oracle.determinations.hub.query;

/**
 * May replace a comparison by a custom expression (several comparisons); null keeps it.
 */
public interface QueryExpressionReplacer
{
    public QueryCustomExpression replace(QueryBinaryExpression expression);
}
