/*
 * A constant date-time expression that returns the same Date or TemporalValue for every instance
 * and period. It also provides the GMT-based lowest and highest date-time bounds that date
 * arithmetic clamps to.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;
import java.util.TimeZone;

public final class ExpressionDateTimeConstant extends SimpleExpression
{
	private final Object m_Value;

	public static final Date EARLIEST_VALUE;
	public static final Date LATEST_VALUE;

	//	0001-01-01 00:00:00 in GMT.
	static { EARLIEST_VALUE = DateTimeFormatter.parseDefault(TimeZone.getTimeZone("GMT"), "0001-01-01 00:00:00"); }

	//	9999-09-09 23:59:59 in GMT.
	static { LATEST_VALUE = DateTimeFormatter.parseDefault(TimeZone.getTimeZone("GMT"), "9999-09-09 23:59:59"); }

	/**
	 * Static initialisers run in source order, so these constants must stay below the blocks that
	 * set EARLIEST_VALUE and LATEST_VALUE. If they were placed above them, they would be built
	 * from null and fail the constructor's null check.
	 */
	public static final ExpressionDateTimeConstant EARLIEST = new ExpressionDateTimeConstant(EARLIEST_VALUE);

	public static final ExpressionDateTimeConstant LATEST = new ExpressionDateTimeConstant(LATEST_VALUE);

	public ExpressionDateTimeConstant(Date value)
	{
		if (value == null)
			throw new NullPointerException("Constant date-time expression should not be null");
		m_Value = value;
	}

	public ExpressionDateTimeConstant(TemporalValue value)
	{
		if (value == null)
			throw new NullPointerException("Constant date-time expression should not be null");
		m_Value = value;
	}

	/**
	 * The instance, the period, the params and relevance are not used.
	 */
	@Override
	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance relevance[])
	{
		return m_Value;
	}

	/**
	 * Reports DATETIME whichever constructor supplied the value.
	 */
	@Override
	public byte getValueType()
	{
		return AttributeType.DATETIME;
	}

	@Override
	public String toString()
	{
		return "ExpressionDateConstant { value = " + m_Value + " }";
	}
}
