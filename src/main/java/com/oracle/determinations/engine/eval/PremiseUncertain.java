package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Implement TEST WHETHER <expression> UNCERTAIN. This takes a single sub-expression argument (which can be any type)
 * and returns a Boolean true if the value of the sub expression is 'Uncertain' (a special singleton value), false for
 * any other known value, and null if the value is unknown.
 * <pre>
 * Logic table:
 *  PremiseUncertain(uncertain) = TRUE.
 *  PremiseUncertain(null) = null.
 *  PremiseUncertain(<anything else>) = FALSE.
 * </pre>
 */
public final class PremiseUncertain extends SimpleExpression {
    private static final long serialVersionUID = 7474810481993417170L;

    public PremiseUncertain(Expression subExpression) {
        super(subExpression);
    }

    @Override
    public Object evaluateSlice(EntityInstance entityInstance,
            YearMonthDay startDate,
            YearMonthDay endDate,
            Object[] params,
            Relevance[] relevance) {
        // Compared by identity, so only the singleton Uncertain.INSTANCE yields TRUE. A null value
        // maps to null, so an unknown stays unknown instead of becoming FALSE.
        Object obj = params[0];
        // The single argument decides the result for the whole slice, whatever its value, so it is
        // always relevant.
        Relevance.setRelevance(relevance, 0, startDate, endDate);
        if (obj == Uncertain.INSTANCE) {
            return Boolean.TRUE;
        } else if (obj != null) {
            return Boolean.FALSE;            
        } else {
            return null;
        }
    }

    @Override
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }

    @Override
    public String toString() {
        return "PremiseUncertain { expression = " + m_SubExpressions[0] + " }";
    }
}
