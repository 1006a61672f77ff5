/*
 * Maps the tokens "(" and ")" to their two constants, and writes each back into SQL as the same
 * character.
 */
package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.storage.jdbc.DBType;

/**
 * A parenthesis of a query.
 */
public enum QueryLiteral implements QueryExpression
{
    OPEN_PARENTHESIS("("),
    CLOSE_PARENTHESIS(")");

    private final String text;

    QueryLiteral(String text)
    {
        this.text = text;
    }

    public static boolean isLiteral(String token)
    {
        return getLiteral(token) != null;
    }

    /** The literal the token is, or null. */
    public static QueryLiteral getLiteral(String token)
    {
        for (QueryLiteral literal : values())
        {
            // The match is exact, so "( " or a null token gives null rather than a literal.
            if (literal.text.equals(token))
                return literal;
        }
        return null;
    }

    @Override
    public String toSQL(DBType dbType)
    {
        return text;
    }
}
