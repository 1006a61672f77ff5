package com.oracle.determinations.hub.query;

/**
 * The comparison of a query expression: =, !=, &lt;, &lt;=, &gt;, &gt;=. NONE is no operator.
 */
public enum QueryOperator
{
    EQUAL("=", "="),
    NOT_EQUAL("!=", "<>"),
    LESS_THAN("<", "<"),
    LESS_THAN_OR_EQUAL("<=", "<="),
    GREATER_THAN(">", ">"),
    GREATER_THAN_OR_EQUAL(">=", ">="),
    NONE("", "");

    private final String text;
    private final String sql;

    QueryOperator(String text, String sql)
    {
        this.text = text;
        this.sql = sql;
    }

    public String getText()
    {
        return text;
    }

    public String toSQL()
    {
        return sql;
    }

    /** The operator the token is, or NONE. */
    public static QueryOperator fromString(String token)
    {
        for (QueryOperator o : values())
        {
            if (o != NONE && o.text.equals(token))
                return o;
        }
        return NONE;
    }
}
