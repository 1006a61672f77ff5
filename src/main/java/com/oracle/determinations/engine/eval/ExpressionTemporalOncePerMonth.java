package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.List;

/**
 * This class represents the expression TemporalOncePerMonth.
 */
public final class ExpressionTemporalOncePerMonth extends NonConditionalSimpleExpression
{
	private static final long serialVersionUID = -6015736075085076520L;
	
	/**
	 * Construct an Expression instance from expressions representing the start date ,the
	 * end date and the day of the month.
	 * @param startDate The start date, which may not be <b>null</b>.  A temporal value that is
	 * enforced during this start date to end date interval is returned.
	 * @param endDate The end date, which may not be <b>null</b>.  A temporal value that is
	 * enforced during this start date to end date interval is returned.
	 * @param day The day of the month, which may not be <b>null</b>.
	 * @throws IllegalArgumentException if the startDate or endDate expressions are not of a
	 * supported date type, or the <code>day</code> is not numeric.
	 * @throws NullPointerException if any of the arguments are <b>null</b>.
	 */
	public ExpressionTemporalOncePerMonth(Expression startDate, Expression endDate, Expression day)
	{
		super(startDate, endDate, day);
		if  ((startDate.getValueType() & 0x50) == 0)
			throw new IllegalArgumentException("Cannot perform temporal once per month with a start-date expression with type " + AttributeType.toString(startDate.getValueType()) + ": " + startDate.toString());

		if  ((endDate.getValueType() & 0x50) == 0)
			throw new IllegalArgumentException("Cannot perform temporal once per month with an end-date expression with type " + AttributeType.toString(endDate.getValueType()) + ": " + endDate.toString());
		
		// The day of month must share a bit with mask 4.
		if ((day.getValueType() & 4) == 0)
			throw new IllegalArgumentException("Cannot perform temporal once per month with a day of month expression with type " + AttributeType.toString(day.getValueType()) + ": " + day.toString());
	} // End constructor.

	
	/**
	 * @see com.oracle.determinations.engine.local.eval.NonConditionalSimpleExpression#evaluateSliceNonConditional(com.oracle.determinations.engine.local.EntityInstance, java.lang.Object[])
	 */
	@Override
	public Object evaluateSliceNonConditional(EntityInstance currentInstance, Object[] subExpressionValues)
	{
		// True on the given day of each month (or the month's last day if shorter), false otherwise
		Date s = ExpressionUtils.toEngineDate(subExpressionValues[0]);
		Date e = ExpressionUtils.toEngineDate(subExpressionValues[1]);
		// Any Number is accepted and truncated, e.g. 15.7 gives 15.
		int dayOfMonth = ((Number)subExpressionValues[2]).intValue();
		YearMonthDay sDate = YearMonthDay.fromEngineDate(s);
		YearMonthDay eDate = YearMonthDay.fromEngineDate(e);
		// An empty or reversed range yields Uncertain instead of a temporal value.
		if (!sDate.before(eDate))
			return Uncertain.INSTANCE;
		List<ChangePoint> changePoints = new ArrayList<ChangePoint>();
		do
		{
			// Calendar fields are read in the engine's time zone.
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			cal.setTime(sDate.toEngineDate());
			
			// Calendar months count from 0, so 1 is added to get the 1 to 12 range that
			// daysInMonth and the December wrap below use.
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int monthDays = YearMonthDay.daysInMonth(year, month);
			// A date matches if it is the requested day. It also matches if it is the month's last
			// day and the requested day lies past the month's end, so 31 in April matches the
			// 30th.
			if (day != dayOfMonth && (day != monthDays || dayOfMonth <= monthDays))
			{
				changePoints.add(new ChangePoint(sDate, Boolean.FALSE));
				// Once past this month's target, the next one is in the following month. December
				// wraps to January of the next year.
				if (day > dayOfMonth)
					month ++;
				if (month > 12)
				{
					month = 1;
					year ++;
				}
				monthDays = YearMonthDay.daysInMonth(year, month);
				// The target is clamped to the month's length, e.g. day 31 in a 28-day February
				// gives the 28th.
				if (dayOfMonth > monthDays)
				{
					sDate = new YearMonthDay(year, month, monthDays);
				}
				else
				{
					sDate = new YearMonthDay(year, month, dayOfMonth);
				}
			}
			else
			{
				// A match is TRUE for one day. The next pass marks the following day FALSE and
				// jumps to the next target. Start Jan 10 with day 15 gives FALSE Jan 10, TRUE Jan
				// 15, FALSE Jan 16, then TRUE Feb 15.
				changePoints.add(new ChangePoint(sDate, Boolean.TRUE));
				sDate = sDate.add(Calendar.DATE, 1);
			}
		}
		while (sDate.before(eDate));
		// The end date closes the range with Uncertain, so only dates from start up to but
		// excluding end are defined.
		changePoints.add(new ChangePoint(eDate, Uncertain.INSTANCE));
		return new TemporalValue(Uncertain.INSTANCE, changePoints);
	}

	
	/**
	 * @see com.oracle.determinations.engine.local.eval.Expression#getValueType()
	 */
	@Override
	public byte getValueType()
	{
		return AttributeType.BOOLEAN;
	}

	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ExpressionTemporalOncePerMonth{ startdate = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1] + " ; dayOfMonth = " + m_SubExpressions[2] + " }";
	}
	
} // End class ExpressionTemporalOncePerMonth
