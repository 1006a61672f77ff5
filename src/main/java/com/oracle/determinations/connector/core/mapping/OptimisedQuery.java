package com.oracle.determinations.connector.core.mapping;

/**
 * A query simplified for its parameter values (see {@link QueryExpression#optimisedQuery}): the
 * expression to send, or null when no row can match, and whether the rows it finds are all the
 * instances (Boolean.TRUE, or null when that is unknown).
 */
public final class OptimisedQuery
{
    private final QueryExpression expr;
    private final Object completeness;

    public OptimisedQuery(QueryExpression expr, Object completeness)
    {
        this.expr = expr;
        this.completeness = completeness;
    }

    public QueryExpression getExpr()
    {
        return expr;
    }

    public Object getCompleteness()
    {
        return completeness;
    }
}
