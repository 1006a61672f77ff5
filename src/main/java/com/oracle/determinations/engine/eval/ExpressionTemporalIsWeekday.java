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
 * This class represents the expression TemporalIsWeekday.
 */
public final class ExpressionTemporalIsWeekday extends NonConditionalSimpleExpression
{
	private static final long serialVersionUID = -4156674843325320191L;
	

	/**
	 * Construct an Expression instance from expressions representing the start date and the
	 * end date.
	 * @param startDate The start date, which may not be <b>null</b>.  A temporal value that is
	 * enforced during this start date to end date interval is returned.
	 * @param endDate The end date, which may not be <b>null</b>.  A temporal value that is
	 * enforced during this start date to end date interval is returned.
	 * @throws IllegalArgumentException if the startDate or endDate expressions are not of a
	 * supported date type.
	 * @throws NullPointerException if any of the arguments are <b>null</b>.
	 */
	public ExpressionTemporalIsWeekday(Expression startDate, Expression endDate)
	{
		super(startDate, endDate);

		// Both dates must share a bit with mask 0x50.
		if  ((startDate.getValueType() & 0x50) == 0)
			throw new IllegalArgumentException("Cannot perform temporal is weekday with a start-date expression with type " + AttributeType.toString(startDate.getValueType()) + ": " + startDate.toString());
		if  ((endDate.getValueType() & 0x50) == 0)
			throw new IllegalArgumentException("Cannot perform temporal is weekday with an end-date expression with type " + AttributeType.toString(endDate.getValueType()) + ": " + endDate.toString());
	} // End constructor.
	

	/**
	 * @see com.oracle.determinations.engine.local.eval.NonConditionalSimpleExpression#evaluateSliceNonConditional(com.oracle.determinations.engine.local.EntityInstance, java.lang.Object[])
	 */
	@Override
	public Object evaluateSliceNonConditional(EntityInstance currentInstance, Object[] subExpressionValues)
	{
		// One change point at the start of each weekday run and each weekend in this time period
		Date s = ExpressionUtils.toEngineDate(subExpressionValues[0]);
		Date e = ExpressionUtils.toEngineDate(subExpressionValues[1]);
		YearMonthDay sDate = YearMonthDay.fromEngineDate(s);
		YearMonthDay eDate = YearMonthDay.fromEngineDate(e);
		// An empty or reversed range yields Uncertain instead of a temporal value.
		if (!sDate.before(eDate))
			return Uncertain.INSTANCE;
		List<ChangePoint> changePoints = new ArrayList<ChangePoint>();
		// The first change point is always the start date itself, even in mid-week.
		do
		{
			int iDay = getDayOfWeek(sDate.toEngineDate());
			// Sun : 1
			// Mon : 2
			// Tue : 3
			// Wed : 4
			// Thu : 5
			// Fri : 6
			// Sat : 7
			boolean bIsWeekend = (iDay == 1 || iDay == 7);
			// Each step lands on the next boundary. A weekday steps to Saturday, e.g. Wednesday
			// (4) steps 3 days. Saturday steps 2 days and Sunday 1 day, both to Monday. Without
			// the two overrides Saturday would step 0 days and loop forever.
			int iDelta = 7 - iDay;
			if (iDay == 7)
			{
				iDelta = 2;
			}
			if (iDay == 1)
			{
				iDelta = 1;
			}
			// Weekdays are TRUE, Saturday and Sunday FALSE.
			changePoints.add(new ChangePoint(sDate, bIsWeekend ? Boolean.FALSE : Boolean.TRUE));
			sDate = sDate.add(Calendar.DATE, iDelta);
		}
		while (sDate.before(eDate));
		// The end date closes the range with Uncertain, matching the Uncertain before the start,
		// so only dates from start up to but excluding end are defined.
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
		return "ExpressionTemporalIsWeekday{ startdate = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1] + " }";
	}

	
	private int getDayOfWeek(Date dt)
	{
		// The weekday is taken in the engine's time zone, not the JVM default.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTime(dt);
		int iDay = cal.get(Calendar.DAY_OF_WEEK);
		return iDay;
	}

} // End class ExpressionTemporalIsWeekday
