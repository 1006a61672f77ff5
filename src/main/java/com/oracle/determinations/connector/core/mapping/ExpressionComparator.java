package com.oracle.determinations.connector.core.mapping;

/**
 * Compares a field with a query parameter: equals (0), not equals (1), greater than (2), less than
 * (3), greater than or equal (4), less than or equal (5).
 */
public final class ExpressionComparator extends QueryExpression
{
    public static final int EQUALS = 0;
    public static final int NOT_EQUALS = 1;
    public static final int GREATER_THAN = 2;
    public static final int LESS_THAN = 3;
    public static final int GREATER_THAN_EQUALS = 4;
    public static final int LESS_THAN_EQUALS = 5;

    private final int op;
    private final String fieldName;
    private final int paramIndex;

    public ExpressionComparator(int op, String fieldName, int paramIndex)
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
