/*
 * Names a field and a query parameter's index; QueryExpression.optimise marks it unknown when that
 * parameter is null and otherwise keeps it.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Matches a text field against a query parameter: starts with (0), ends with (1), contains (2).
 */
public final class ExpressionString extends QueryExpression
{
    public static final int STARTS_WITH = 0;
    public static final int ENDS_WITH = 1;
    public static final int CONTAINS = 2;

    private final int op;
    private final String fieldName;
    /**
     * Index into the params array given to optimisedQuery; an index beyond it throws
     * ArrayIndexOutOfBoundsException there.
     */
    private final int paramIndex;

    public ExpressionString(int op, String fieldName, int paramIndex)
    {
        this.op = op;
        this.fieldName = fieldName;
        this.paramIndex = paramIndex;
    }

    public int getOp()
    {
        return op;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public int getParamIndex()
    {
        return paramIndex;
    }
}
