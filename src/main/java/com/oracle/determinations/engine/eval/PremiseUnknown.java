package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Implement TEST WHETHER <expression> UNKNOWN. This takes a single sub-expression argument (which can be any type)
 * and returns a Boolean true if the value of the sub expression is null, and false for all other values, including 
 * 'Uncertain'. 
 * <pre>
 * Logic table:
 *  PremiseUnknown(uncertain) = FALSE.
 *  PremiseUnknown(null) = TRUE.
 *  PremiseUnknown(<anything else>) = FALSE.
 * </pre>
 */
public final class PremiseUnknown extends SimpleExpression {
    private static final long serialVersionUID = 6366413465592205511L;
    
    public PremiseUnknown(Expression subExpression) {
        super(subExpression);
    }

    @Override
    public Object evaluateSlice(EntityInstance entityInstance,
            YearMonthDay startDate,
            YearMonthDay endDate,
            Object[] params,
            Relevance[] relevance) {
        // Unlike PremiseUncertain, this never returns null. The unknown value is the TRUE case,
        // and Uncertain counts as a known value, giving FALSE.
        Object obj = params[0];
        // Any value, null included, decides the result, so the argument is relevant for the whole
        // slice.
        Relevance.setRelevance(relevance, 0, startDate, endDate);
        if (obj == null) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;            
        }
    }

    @Override
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }

    @Override
    public String toString() {
        return "PremiseUnknown { expression = " + m_SubExpressions[0] + " }";
    }
}
