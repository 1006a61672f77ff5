package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;

import java.util.Arrays;

/**
 * An expression that concatenates the arguments it is passed formatting them into the user's locale
 * and returns the result as a string value.
 *
 * <b>Note:</b> This class is immutable and thread-safe.
 */
public final class ExpressionConcatenate extends NonConditionalSimpleExpression
{
    /**
     * Constructs an Expression of arbitrary number of arguments.
     *
     * @param children the expressions representing the arguments
     */
    public ExpressionConcatenate(Expression[] children)
    {
        super(children);
    }

    /** {@inheritDoc} */
    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        Session session = instance.getSession();
        StringBuffer buffer = new StringBuffer();
        // Each entry of params lines up with m_SubExpressions at the same index. With no children
        // the result is an empty string.
        for (int idx = 0, count = params.length; idx < count; idx++)
        {
            Expression expr = m_SubExpressions[idx];
            byte type = expr.getValueType();
            Object result = params[idx];
            // Attribute references hand their attribute to the formatter. Any other child is
            // formatted by its value type alone, with a null attribute.
            if (expr instanceof ExpressionAttributeRef)
            {
                Attribute attribute = ((ExpressionAttributeRef) expr).getAttribute();
                buffer.append
                    (session.getFormatter().format(type, result, attribute, instance));
            }
            else
                buffer.append(session.getFormatter().format(type, result, null, instance));
        }
        return buffer.toString();
    }

    /** {@inheritDoc} */
    @Override
    public byte getValueType()
    {
        // The result is always text, whatever the argument types.
        return AttributeType.TEXT;
    }

    /** {@inheritDoc} */
    @Override
    public short getFeatures()
    {
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "ExpressionConcatenate { children = " + Arrays.toString(m_SubExpressions) + " }";
    }

    private static final long serialVersionUID = -4628460644190458640L;
}
