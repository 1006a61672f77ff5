package com.oracle.determinations.hub.query;

/**
 * Fills in a query field's types and column from its alias.
 */
public interface QueryFieldUpdater
{
    public void update(QueryField field);
}
