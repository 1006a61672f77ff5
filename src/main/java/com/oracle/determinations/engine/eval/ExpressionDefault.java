package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

public class ExpressionDefault extends SimpleBinaryExpression
{
    protected final boolean m_UseDefaultIfUnknown;

    /**
     * Constructs a default expression.
     *
     * @param baseExpr          Base expression to evaluate.
     * @param defaultExpr       Expression whose value is returned if baseExpr is uncertain.
     * @param useDefaultIfUnknown   If true then the default value is also returned when baseExpr
     *                          is unknown; otherwise unknown is returned.
     */
    public ExpressionDefault(Expression baseExpr, Expression defaultExpr, boolean useDefaultIfUnknown)
    {
        super(baseExpr, defaultExpr);
        this.m_UseDefaultIfUnknown = useDefaultIfUnknown;
    }

    @Override
    public byte getValueType()
    {
        final byte leftType = m_Left.getValueType();
        // When the base expression reports type -1, the default's type is used instead.
        return leftType != -1 ? leftType : m_Right.getValueType();
    }

    @Override
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params,
                                Relevance relevance[])
    {
        // The base is always marked relevant; the default is marked relevant only when it is
        // consulted.
        Relevance.setRelevance(relevance, 0, startDate, endDate);

        // Uncertain is a singleton, so it is compared by identity.
        if (params[0] == Uncertain.INSTANCE)
        {
            Relevance.setRelevance(relevance, 1, startDate, endDate);
            return params[1];
        }
        else if(params[0] == null)
        {
            // Null means unknown. The default is marked relevant even when unknown is returned.
            Relevance.setRelevance(relevance, 1, startDate, endDate);
            return m_UseDefaultIfUnknown ? params[1] : null;
        }
        else
            return params[0];
    }
}
