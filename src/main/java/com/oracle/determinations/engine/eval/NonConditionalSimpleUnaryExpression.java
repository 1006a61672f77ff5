package com.oracle.determinations.engine.eval;

/**
 * A non-conditional simple expression over one operand, kept as m_Left.
 */
public abstract class NonConditionalSimpleUnaryExpression extends NonConditionalSimpleExpression
{
    private static final long serialVersionUID = 1L;

    protected final Expression m_Left;

    public NonConditionalSimpleUnaryExpression(Expression left)
    {
        super(left);
        m_Left = left;
    }
}
