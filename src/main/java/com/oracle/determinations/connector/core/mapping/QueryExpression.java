package com.oracle.determinations.connector.core.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on the rows of a table, as the query of an entity whose instances are loaded on
 * demand. Comparisons take their values from the query's parameters by index.
 */
public abstract class QueryExpression
{
    /** Marks a sub-expression that no row can match. */
    private static final QueryExpression NONE = new ExpressionAll();
    /** Marks a sub-expression that can not be decided because a parameter value is unknown. */
    private static final QueryExpression UNKNOWN = new ExpressionAll();

    /**
     * Simplifies the query for the given parameter values. A comparison with an unknown (null)
     * parameter can not be decided: under an "and" the whole result is unknown, under an "or" the
     * comparison is left out and the rows found are not known to be complete. A query that can
     * match no row has a null expression. No query at all selects every row.
     */
    public static OptimisedQuery optimisedQuery(QueryExpression query, Object[] params)
    {
        if (query == null)
            return new OptimisedQuery(new ExpressionAll(), Boolean.TRUE);

        boolean[] partial = new boolean[1];
        QueryExpression expr = optimise(query, params, partial);
        if (expr == NONE)
            return new OptimisedQuery(null, Boolean.TRUE);
        if (expr == UNKNOWN)
            return new OptimisedQuery(null, null);
        return new OptimisedQuery(expr, partial[0] ? null : Boolean.TRUE);
    }

    private static QueryExpression optimise(QueryExpression expr, Object[] params, boolean[] partial)
    {
        if (expr instanceof ExpressionComparator)
        {
            return params[((ExpressionComparator) expr).getParamIndex()] == null ? UNKNOWN : expr;
        }
        if (expr instanceof ExpressionString)
        {
            return params[((ExpressionString) expr).getParamIndex()] == null ? UNKNOWN : expr;
        }
        if (expr instanceof ExpressionAndOr)
        {
            ExpressionAndOr andOr = (ExpressionAndOr) expr;
            boolean isAnd = andOr.getOp() == ExpressionAndOr.AND;
            List<QueryExpression> children = new ArrayList<QueryExpression>();
            boolean unknown = false;
            for (QueryExpression child : andOr.getChildExprs())
            {
                QueryExpression opt = optimise(child, params, partial);
                if (opt == NONE)
                {
                    if (isAnd)
                        return NONE;
                }
                else if (opt == UNKNOWN)
                {
                    unknown = true;
                }
                else
                {
                    children.add(opt);
                }
            }
            if (isAnd)
                return unknown ? UNKNOWN : (children.size() == 1 ? children.get(0) : new ExpressionAndOr(andOr.getOp(), children));
            if (children.isEmpty())
                return unknown ? UNKNOWN : NONE;
            if (unknown)
                partial[0] = true;
            return children.size() == 1 ? children.get(0) : new ExpressionAndOr(andOr.getOp(), children);
        }
        return expr;
    }
}
