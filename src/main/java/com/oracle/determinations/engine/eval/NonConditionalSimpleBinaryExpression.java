package com.oracle.determinations.engine.eval;

/**
 * A non-conditional simple expression over two operands, kept as m_Left and m_Right (in that order
 * in the slice parameters).
 */
public abstract class NonConditionalSimpleBinaryExpression extends NonConditionalSimpleExpression
{
    private static final long serialVersionUID = 1L;

    protected final Expression m_Left;
    protected final Expression m_Right;

    public NonConditionalSimpleBinaryExpression(Expression left, Expression right)
    {
        super(left, right);
        m_Left = left;
        m_Right = right;
    }
}
