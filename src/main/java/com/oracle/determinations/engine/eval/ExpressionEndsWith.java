/*
 * Tests whether one text value ends with another, ignoring case, and returns a boolean. The
 * constructor rejects any subexpression whose value type lacks bit 2. Evaluation lowercases both
 * strings before comparing them, and deserialization rebuilds the object through the same
 * constructor.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * A case-insensitive test of whether the text ends with the substring.
 */
public final class ExpressionEndsWith extends NonConditionalSimpleExpression {
    private static final long serialVersionUID = 1078116121800512098L;

    public ExpressionEndsWith(Expression textExpression, Expression substringExpression) {
        super(textExpression, substringExpression);

        // A value type without bit 2 is rejected here, so evaluation can cast both parameters to
        // String.
        if ((textExpression.getValueType() & 2) == 0) {
            throw new IllegalArgumentException("EndsWith expression needs a text expression as its first parameter, got " + AttributeType.toString(textExpression.getValueType()));
        }

        if ((substringExpression.getValueType() & 2) == 0) {
            throw new IllegalArgumentException("EndsWith expression needs a text expression as its second parameter, got " + AttributeType.toString(substringExpression.getValueType()));
        }
    }

    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        boolean result = false;

        Object o1 = params[0];
        Object o2 = params[1];

        // An empty substring always matches, because every string ends with the empty string. For
        // example, "Report.PDF" ends with "pdf".
        String s1 = (String)o1;
        String s2 = (String)o2;

        // Case-insensitive comparison
        if (s1.toLowerCase().endsWith((s2.toLowerCase()))) {
            result = true;
        }

        // Return the result
        return result;
    }

    /**
     * The result is a boolean.
     */
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }

    public String toString() {
        return "ExpressionEndsWith { Text = " + m_SubExpressions[0] + " ; substring = " + m_SubExpressions[1] + " }";
    }

    /**
     * Rebuilding through the constructor makes a deserialized object pass the same type checks
     * again.
     */
    private Object readResolve() throws ObjectStreamException {
        return new ExpressionEndsWith(m_SubExpressions[0], m_SubExpressions[1]);
    }
}
