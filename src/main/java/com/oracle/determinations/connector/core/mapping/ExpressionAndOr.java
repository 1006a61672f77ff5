/*
 * Holds an operator and child conditions; QueryExpression.optimise builds a new node from the
 * surviving children rather than changing this one.
 */
package com.oracle.determinations.connector.core.mapping;

import java.util.List;

/**
 * All (AND) or any (OR) of the child expressions.
 */
public final class ExpressionAndOr extends QueryExpression
{
    public static final int AND = 0;
    public static final int OR = 1;

    /**
     * Any value other than AND is treated as OR by optimise.
     */
    private final int op;
    private final List<QueryExpression> childExprs;

    public ExpressionAndOr(int op, List<QueryExpression> childExprs)
    {
        this.op = op;
        this.childExprs = childExprs;
    }

    public int getOp()
    {
        return op;
    }

    public List<QueryExpression> getChildExprs()
    {
        return childExprs;
    }
}
