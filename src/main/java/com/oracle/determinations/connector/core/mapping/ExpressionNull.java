/*
 * Has no parameter index, so QueryExpression.optimise returns it unchanged and it never makes a
 * query unknown.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Matches the rows whose field is empty (0) or not empty (1).
 */
public final class ExpressionNull extends QueryExpression
{
    public static final int IS_NULL = 0;
    public static final int NOT_NULL = 1;

    /**
     * Only IS_NULL and NOT_NULL are defined; the value is stored without a check.
     */
    private final int op;
    private final String fieldName;

    public ExpressionNull(int op, String fieldName)
    {
        this.op = op;
        this.fieldName = fieldName;
    }

    public int getOp()
    {
        return op;
    }

    public String getFieldName()
    {
        return fieldName;
    }
}
