/*
 * Ends a query with an ordering on one alias. The field holds only the alias until a field updater
 * fills in the column name that toSQL writes. validate checks that a direction is set and that the
 * last parsed expression is not a trailing conjunction.
 */
package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.storage.jdbc.DBType;

import java.util.List;

/**
 * "OrderBy alias ASC|DESC" at the end of a query.
 */
public class QueryOrderBy implements QueryExpression
{
    public static enum QueryOrder
    {
        NONE,
        ASCENDING,
        DESCENDING
    }

    private final QueryField field;
    private final QueryOrder order;

    public QueryOrderBy(QueryParameter parameter, String alias, QueryOrder order)
    {
        this.field = new QueryField(alias);
        this.order = order;
    }

    public QueryField getField()
    {
        return field;
    }

    public QueryOrder getOrder()
    {
        return order;
    }

    /** A direction is required, and the query must not end in a conjunction. */
    public void validate(List<QueryExpression> expressions)
    {
        if (order == null || order == QueryOrder.NONE)
            throw new IllegalArgumentException(String.format("Missing order for '%s'", field.getAlias()));
        // An empty list passes, while a list such as [a = ?, AND] fails.
        if (!expressions.isEmpty() && expressions.get(expressions.size() - 1) instanceof QueryConjunction)
            throw new IllegalArgumentException("Expecting an expression before 'OrderBy'");
    }

    @Override
    public String toSQL(DBType dbType)
    {
        // Any order other than DESCENDING writes ASC. validate has already rejected NONE and null.
        return "ORDER BY " + field.getFieldName() + (order == QueryOrder.DESCENDING ? " DESC" : " ASC");
    }
}
