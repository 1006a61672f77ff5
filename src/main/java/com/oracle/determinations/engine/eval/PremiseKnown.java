package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * An expression that returns true if its single subexpression has a known,
 * non-null value, and unknown otherwise. An uncertain value counts as known.
 */
public final class PremiseKnown extends SimpleExpression {

	public PremiseKnown(Expression subExpression) {
		super(subExpression);
	}

	@Override
	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params,
			Relevance[] relevance) {
		Object obj = params[0];

		// The subexpression is relevant over the whole slice, whether or not it is known.
		Relevance.setRelevance(relevance, 0, startDate, endDate);

		// An unknown value yields unknown, never false, so this premise cannot evaluate to false.
		if (obj != null)
			return Boolean.TRUE;
		else
			return null;
	}

	@Override
	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	@Override
	public String toString() {
		return "PremiseKnown { value = " + m_SubExpressions[0] + " }";
	}

	private static final long serialVersionUID = -7641152475424333716L;

}
