/*
 * Boolean premise that tests two values of matching type for equality or inequality. The
 * constructor validates the operator and child types. Evaluation compares the two child values in
 * params with equals and inverts the result for NOT_EQUAL. readResolve rebuilds through the
 * constructor so those checks repeat after deserialization.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

public final class PremiseEqualityText extends NonConditionalSimpleExpression {

	public static final byte EQUAL = 1;

	public static final byte NOT_EQUAL = 2;

	private final byte m_Op;

	public PremiseEqualityText(byte op, Expression left, Expression right) {
		super(left, right);

		// EQUAL and NOT_EQUAL are the only accepted codes, 1 and 2.
		if ((op < EQUAL) || (op > NOT_EQUAL))
			throw new IllegalArgumentException("Cannot decipher operator " + op);

		// Check the left and right types and make sure they match
		byte typeLeft = left.getValueType();

		if ((typeLeft & ~0x2c) == 0)
			throw new IllegalArgumentException("Cannot perform equality expression on left expression with type "
					+ AttributeType.toString(typeLeft));

		byte typeRight = right.getValueType();

		if ((typeRight & ~0x2c) == 0)
			throw new IllegalArgumentException("Cannot perform equality expression on right expression with type "
					+ AttributeType.toString(typeRight));

		// Both sides must share at least one type flag bit.
		if ((typeLeft & typeRight) == 0)
			throw new IllegalArgumentException("Types must be the same for comparison expressions");

		m_Op = op;
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		Object lv = params[0];
		Object rv = params[1];

		// This uses the left value's equals, so params[0] must be non-null; for example "a"
		// against "a" gives true for EQUAL and false for NOT_EQUAL.
		boolean cmp = lv.equals(rv);

		boolean bComparison;
		switch (m_Op) {
		case EQUAL:
			bComparison = cmp;
			break;
		case NOT_EQUAL:
			bComparison = !cmp;
			break;
		default:
			throw new IllegalStateException("Equality operator is in an unknown state");
		}

		// Returns the shared Boolean constants rather than new objects.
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
		case EQUAL:
			aType = "Equal";
			break;

		case NOT_EQUAL:
			aType = "NotEqual";
			break;

		default:
			aType = "Unknown";
			break;
		}
		return "Premise" + "Text" + aType + " { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
	}

	/**
	 * Rebuilding through the constructor makes an invalid serialized operator or child type throw.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new PremiseEqualityText(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
	}

	private static final long serialVersionUID = 5823069198686481617L;

}
