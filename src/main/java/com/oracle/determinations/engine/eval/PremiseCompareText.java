/*
 * Boolean premise that orders two values of matching type using one of four operators. The
 * constructor checks the operator code and both child types, then fixes the operator. Evaluation
 * takes the two child values already in params, compares them through ExpressionUtils.compare, and
 * maps the sign of the result through the operator to a shared Boolean. readResolve rebuilds the
 * object through the constructor, so deserialized state passes the same checks.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

public final class PremiseCompareText extends NonConditionalSimpleExpression {

	public static final byte GREATER_THAN_EQUALS = 1;

	public static final byte GREATER_THAN = 2;

	public static final byte LESS_THAN = 3;

	public static final byte LESS_THAN_EQUALS = 4;

	private final byte m_Op;

	public PremiseCompareText(byte op, Expression left, Expression right) {
		super(left, right);

		// Operator codes form the contiguous range 1 to 4, so a range test is enough; the default
		// branches in the evaluator and toString are reached only if this check is bypassed.
		if ((op < GREATER_THAN_EQUALS) || (op > LESS_THAN_EQUALS))
			throw new IllegalArgumentException("Cannot decipher operator " + op);

		// Check the left and right types and make sure they match
		byte typeLeft = left.getValueType();
		if ((typeLeft & ~0x7d) == 0)
			throw new IllegalArgumentException("Cannot perform comparison expression on left expression with type "
					+ AttributeType.toString(typeLeft));

		byte typeRight = right.getValueType();
		if ((typeRight & ~0x7d) == 0)
			throw new IllegalArgumentException("Cannot perform comparison expression on right expression with type "
					+ AttributeType.toString(typeRight));

		// Types are treated as bit flags, and the two sides pass when they share at least one
		// flag.
		if ((typeLeft & typeRight) == 0)
			throw new IllegalArgumentException("Types must be the same for comparison expressions");

		m_Op = op;
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		// params[0] and params[1] hold the left and right child values, in the order given to the
		// constructor.
		Object lv = params[0];
		Object rv = params[1];

		// Only the sign of cmp matters: a negative cmp gives true for LESS_THAN and
		// LESS_THAN_EQUALS and false for the other two.
		int cmp = ExpressionUtils.compare(lv, rv);

		boolean bComparison;
		switch (m_Op) {
		case GREATER_THAN_EQUALS:
			bComparison = (cmp >= 0);
			break;
		case GREATER_THAN:
			bComparison = cmp > 0;
			break;
		case LESS_THAN:
			bComparison = cmp < 0;
			break;
		case LESS_THAN_EQUALS:
			bComparison = cmp <= 0;
			break;
		default:
			throw new IllegalStateException("Text comparison operator is in an unknown state");
		}

		if (bComparison)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	@Override
	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	@Override
	public String toString() {
		String aType = "";
		switch (m_Op) {
		case GREATER_THAN_EQUALS:
			aType = "GreaterThanOrEquals";
			break;

		case GREATER_THAN:
			aType = "GreaterThan";
			break;

		case LESS_THAN:
			aType = "LessThan";
			break;

		case LESS_THAN_EQUALS:
			aType = "LessThanOrEquals";
			break;

		default:
			aType = "Unknown";
			break;
		}
		// For operator 2 this prints PremiseTextGreaterThan { left = ... ; right = ... }.
		return "Premise" + "Text" + aType + " { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
	}

	/**
	 * Running the constructor again means a deserialized operator or child type that fails the
	 * checks throws IllegalArgumentException instead of producing an instance.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new PremiseCompareText(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
	}

	private static final long serialVersionUID = 23405060639043300L;

}
