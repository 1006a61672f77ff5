/*
 * Tests whether one text value occurs in another, ignoring case, and returns a BOOLEAN. Both
 * operand expressions must have text types when the node is constructed, and readResolve repeats
 * that check on deserialization.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * A containment check expression.
 *
 * This expression is immutable and thread-safe.
 */
public final class ExpressionContains extends NonConditionalSimpleExpression
{
    public ExpressionContains(Expression textExpression, Expression substringExpression)
    {
        super(textExpression, substringExpression);

        // The value type must share the 2 bit; the error text calls such a type a text expression.
        if ((textExpression.getValueType() & 2) == 0)
        {
            throw new IllegalArgumentException(
                "Contains expression needs a text expression as its first parameter, got " +
                AttributeType.toString(textExpression.getValueType()));
        }

        if ((substringExpression.getValueType() & 2) == 0)
        {
            throw new IllegalArgumentException(
                "Contains expression needs a text expression as its second parameter, got " +
                AttributeType.toString(substringExpression.getValueType()));
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        boolean contains = false;

        Object textObject = params[0];
        Object substringObject = params[1];

        // The casts assume the base class passes String values in params, in the order text then
        // substring.
        String textValue = (String) textObject;
        String substringValue = (String) substringObject;

        // An empty substring yields false rather than true, and a substring longer than the text
        // is rejected before any search. Both strings are lowercased, so "Hello World" containing
        // "WORLD" gives true.
        if (textValue.length() >= substringValue.length() && substringValue.length() > 0 &&
            textValue.toLowerCase().indexOf(substringValue.toLowerCase()) >= 0)
        {
            contains = true;
        }

        // The primitive result is autoboxed to a Boolean.
        return contains;
    }

    /** {@inheritDoc} */
    @Override
    public byte getValueType()
    {
        return AttributeType.BOOLEAN;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "ExpressionContains { text = " + m_SubExpressions[0] +
               " ; substring = " + m_SubExpressions[1] + " }";
    }

    private Object readResolve()
            throws ObjectStreamException
    {
        return new ExpressionContains(m_SubExpressions[0], m_SubExpressions[1]);
    }

    private static final long serialVersionUID = -485657480087718120L;
}
