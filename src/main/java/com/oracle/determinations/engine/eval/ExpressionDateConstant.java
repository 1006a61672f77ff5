/*
 * Holds a fixed date for an expression tree and returns it on every evaluation, whatever the
 * entity or slice. A Date given directly, or built from year, month and day, must lie strictly
 * between the engine's earliest and latest dates; a TemporalValue is stored without that check.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;

import java.util.Date;

/**
 * Expression which resolves to a constant date value.
 */
public final class ExpressionDateConstant extends SimpleExpression
{
	private final Object m_Value;

	private static final long serialVersionUID = -7251508024688544595L;

	/**
	 * These must stay declared above EARLIEST and LATEST, because static fields initialise in
	 * textual order; if they were still null, the private constructor would throw
	 * NullPointerException during class loading.
	 */
	public static final Date EARLIEST_VALUE = YearMonthDay.EARLIEST.toEngineDate();
	public static final Date LATEST_VALUE = YearMonthDay.LATEST.toEngineDate();

	public ExpressionDateConstant(int year, int month, int day)
	{
		this(HaleyDateFormat.getDate(year, month, day), true);
	}

	public ExpressionDateConstant(Date value)
	{
		this(value, true);
	}

	private ExpressionDateConstant(Date value, boolean rangeCheck)
	{
		if (value == null)
			throw new NullPointerException("Constant date expression should not be null");
		// The boundary dates themselves are rejected, not just dates beyond them, so only values
		// strictly inside the range pass.
		if (rangeCheck && (value.equals(EARLIEST_VALUE) || value.before(EARLIEST_VALUE) || value.equals(LATEST_VALUE) || value.after(LATEST_VALUE)))
			throw new java.lang.IllegalArgumentException("Date constant is outside the allowable range of 0001-01-02 to 9999-09-08");
		m_Value = value;
	}

	public ExpressionDateConstant(TemporalValue value)
	{
		if (value == null)
			throw new NullPointerException("Constant date expression should not be null");
		// No range check applies here, so a temporal constant may reach either boundary.
		m_Value = value;		
	}

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
	{
		// Date values are days (YearMonthDay); the constant keeps its day as an engine date.
		return m_Value instanceof Date ? YearMonthDay.fromEngineDate((Date) m_Value) : m_Value;
	}

	public byte getValueType()
	{
		return AttributeType.DATE;
	}

	public String toString()
	{
		return "ExpressionDateConstant { value = " + m_Value + " }";
	}

	/**
	 * Built with the range check off because they hold exactly the boundary dates that the public
	 * constructors refuse.
	 */
	public static final ExpressionDateConstant EARLIEST = new ExpressionDateConstant(EARLIEST_VALUE, false);
	public static final ExpressionDateConstant LATEST = new ExpressionDateConstant(LATEST_VALUE, false);
}
