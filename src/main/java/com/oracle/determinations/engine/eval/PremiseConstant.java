/*
 * Boolean-typed premise that always evaluates to one fixed value: a Boolean held by the two shared
 * instances, or a TemporalValue passed to the public constructor.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.io.ObjectStreamException;

public final class PremiseConstant extends SimpleExpression {

	/**
	 * Boolean constants come only from these shared instances, because the boolean constructor is
	 * private.
	 */
	public static final PremiseConstant TRUE_VALUE = new PremiseConstant(true);

	public static final PremiseConstant FALSE_VALUE = new PremiseConstant(false);

	private final Object m_Value;

	private PremiseConstant(boolean bValue) {
		if (bValue)
			m_Value = Boolean.TRUE;
		else
			m_Value = Boolean.FALSE;
	}

	public PremiseConstant(TemporalValue value) {
		m_Value = value;
	}

	public static PremiseConstant getValue(boolean bValue) {
		if (bValue)
			return TRUE_VALUE;
		else
			return FALSE_VALUE;
	}

	/**
	 * Ignores the instance, dates and params, and sets no relevance.
	 */
	@Override
	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
			Object[] params, Relevance[] relevance) {
		return m_Value;
	}

	@Override
	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	@Override
	public String toString() {
		return "PremiseBooleanConstant {" + m_Value + "}";
	}

	/**
	 * Maps a deserialized boolean constant back to TRUE_VALUE or FALSE_VALUE so each stays a
	 * single instance; a temporal constant is kept as read.
	 */
	private Object readResolve() throws ObjectStreamException {
		if (!(m_Value instanceof Boolean))
			return this;
		if (((Boolean) m_Value).booleanValue())
			return TRUE_VALUE;
		else
			return FALSE_VALUE;
	}

	private static final long serialVersionUID = -6263252258388503542L;

}
