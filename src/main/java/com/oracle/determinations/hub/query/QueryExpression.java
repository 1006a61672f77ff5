package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.storage.jdbc.DBType;

/**
 * One element of a parsed query parameter: a comparison, a conjunction or a parenthesis.
 */
public interface QueryExpression
{
    /** The element as SQL; values are "?" parameters. */
    public String toSQL(DBType dbType);
}
