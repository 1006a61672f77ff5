/*
 * Parses the tokens "and" and "or" in any letter case into a conjunction, and writes each into SQL
 * as its upper-case constant name.
 */
package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.storage.jdbc.DBType;

/**
 * "and" / "or" between comparisons (case ignored).
 */
public enum QueryConjunction implements QueryExpression
{
    AND,
    OR;

    public static boolean isConjunction(String token)
    {
        return getConjunction(token) != null;
    }

    /** The conjunction the token is, or null. */
    public static QueryConjunction getConjunction(String token)
    {
        for (QueryConjunction c : values())
        {
            // For example, "Or" matches OR. A null token matches nothing, because
            // equalsIgnoreCase(null) is false.
            if (c.name().equalsIgnoreCase(token))
                return c;
        }
        return null;
    }

    @Override
    public String toSQL(DBType dbType)
    {
        return name();
    }
}
