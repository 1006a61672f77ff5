package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * An expression that determines whether or not certainty exists in the evaluation of a sub-expression. 
 * If the sub-expression evaluates to Uncertain, then this evaluates to false. If it is unknown,
 * this is unknown. Otherwise it evaluates to true. 
 */
public final class PremiseCertain extends SimpleExpression {

    private static final long serialVersionUID = 5913077733820226913L;

    /**
     * This expression only takes one sub-expression as input - that which needs
     * to be checked for certainty.
     */
    public PremiseCertain(Expression subExpression) {        
        super(subExpression);
    }
    
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
                                Object[] params, Relevance[] relevance) {

        Object obj = params[0];

        // Relevance is based upon the target expression's evaluateSlice() operation, which may or
        // may not pass its own relevance up the evaluation chain. This expression itself only
        // determines uncertainty at the point of being queried, so there's "little value" in
        // tracking relevance further back.
        Relevance.setRelevance(relevance, 0, startDate, endDate);

        // Only Uncertain gives FALSE; a known FALSE sub-expression value still gives TRUE here.
        if( obj == Uncertain.INSTANCE )
            return Boolean.FALSE;

        // Any known value, of any type, counts as certain; only null falls through to an unknown
        // result.
        if( obj != null )
            return Boolean.TRUE;

        return null;
    }

    public byte getValueType() {
        // boolean value type
        return AttributeType.BOOLEAN;
    }

    public String toString() {
        return "PremiseCertain { expression = " + m_SubExpressions[0] + " }";
    }
}
