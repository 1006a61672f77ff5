/*
 * Boolean premise that negates its child; the constructor requires the child's type to have its
 * lowest flag bit set.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

public final class PremiseNot extends NonConditionalSimpleExpression {

	public PremiseNot(Expression subExpression) {
		super(subExpression);

		if ((subExpression.getValueType() & 1) == 0)
			throw new IllegalArgumentException("Child premise of Not operator must be boolean");
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		// params[0] must be a Boolean here, and the negated result is autoboxed.
		Boolean b = (Boolean) params[0];
		return !b;
	}
	
	/**
	 * Negates a Boolean and returns any other value, such as null or Uncertain, unchanged, so TRUE
	 * becomes FALSE and null stays null.
	 */
	public static Object evaluate(Object param) {
		if (param instanceof Boolean) {
			Boolean b = (Boolean) param;
			return !b;
		}
		else return param;
	}

	@Override
	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	@Override
	public String toString() {
		return "PremiseNot { value = " + m_SubExpressions[0] + " }";
	}

	private static final long serialVersionUID = 538919995259189277L;

}
