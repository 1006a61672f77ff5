/*
 * Computes the distance between two date, date-time or time-of-day values in seconds, minutes,
 * hours, days, weeks, months or years, and returns it as a Double. The operator packs both choices
 * into one int: bits 0–2 choose how the sign is handled and bits 3–5 choose the unit, so DAYS |
 * DIFFERENCE_ABSOLUTE_INCLUSIVE is 0x23. The constructor checks the operand types against the unit
 * once. evaluateSliceNonConditional then converts dates, screens boundary values, dispatches to
 * the second, day or month helper and applies the sign rule.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Expression which resolves to the difference between two dates.
 */
public final class ExpressionDateDifference extends NonConditionalSimpleExpression
{
	private final int m_Op;

	private static final long MILLIS_IN_SECOND = 1000L;
	private static final long MILLIS_IN_DAY = 86400000L;
	private static final long MILLIS_IN_HOUR = 60L * 60L * MILLIS_IN_SECOND;
	private static final long SECONDS_IN_HOUR = 60L * 60L;
	private static final long MILLIS_IN_MINUTE = 60L * MILLIS_IN_SECOND;
	private static final long SECONDS_IN_MINUTE = 60L;

	// difference types
	public static final int DIFFERENCE_SIGNED = 0;
	public static final int DIFFERENCE_ABSOLUTE = 1;
	public static final int DIFFERENCE_ABSOLUTE_EXCLUSIVE = 2;
	public static final int DIFFERENCE_ABSOLUTE_INCLUSIVE = 3;
	private static final int DIFFERENCE_TYPE_MASK = 0x07;

	// difference units
	public static final int SECONDS = 0x08;
	public static final int MINUTES = 0x10;
	public static final int HOURS = 0x18;
	public static final int DAYS = 0x20;
	public static final int WEEKS = 0x28;
	public static final int MONTHS = 0x30;
	public static final int YEARS = 0x38;
	/**
	 * Bits 3–5 of the operator; every unit constant is a multiple of 8 inside this mask, so it
	 * never overlaps the difference type.
	 */
	private static final int UNIT_MASK = 0x38;

	private static final long serialVersionUID = 6482910482597965046L;

	public ExpressionDateDifference(int op, Expression left, Expression right)
	{
		super(left, right);
		m_Op = op;

		// validate arguments
		byte compatibleArgType = AttributeType.DATETIME;
		// Both sides must have the same type. Second, minute and hour units accept DATETIME or
		// TIME_OF_DAY. All other units accept DATETIME or DATE.
		if ((op & UNIT_MASK) == ExpressionDateDifference.SECONDS ||
				(op & UNIT_MASK) == ExpressionDateDifference.MINUTES ||
				(op & UNIT_MASK) == ExpressionDateDifference.HOURS)
			compatibleArgType |= AttributeType.TIME_OF_DAY;
		else
			compatibleArgType |= AttributeType.DATE;
		// The attribute type codes are combined and tested as bit flags: for HOURS the allowed set
		// is DATETIME | TIME_OF_DAY, and for DAYS it is DATETIME | DATE.
		byte leftType = left.getValueType();
		if ((left.getValueType() & compatibleArgType) == 0)
			throw new IllegalArgumentException("Cannot perform difference expression on left expression with type " + AttributeType.toString(leftType));
		byte rightType = right.getValueType();
		if ((right.getValueType() & compatibleArgType) == 0)
			throw new IllegalArgumentException("Cannot perform difference expression on right expression with type " + AttributeType.toString(rightType));
		// Passing the mask is not enough, because both sides must be the same type; DATE against
		// DATETIME is rejected even for DAYS.
		if (leftType != rightType)
			throw new IllegalArgumentException("Cannot perform time-of-day difference between " + AttributeType.toString(leftType) + " and " + AttributeType.toString(rightType));
	}

	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
	{
		// Date values (YearMonthDay) count from midnight GMT of their day.
		for (int i = 0; i < params.length; i++)
		{
			// The array is cloned before a slot is replaced, so the caller's parameter array keeps
			// its YearMonthDay values.
			if (params[i] instanceof YearMonthDay) {params = params.clone(); params[i] = ((YearMonthDay) params[i]).toGMTDate();}
		}
		// a parameter at the earliest or latest boundary gives an uncertain result
		if (params[0].equals(ExpressionDateConstant.EARLIEST_VALUE) || params[0].equals(ExpressionDateConstant.LATEST_VALUE) ||
				params[1].equals(ExpressionDateConstant.EARLIEST_VALUE) || params[1].equals(ExpressionDateConstant.LATEST_VALUE))
			return Uncertain.INSTANCE;

		// calculate difference in correct units
		long diff;
		// Minutes and hours come from the second count, and weeks and years from days and months.
		// Long division truncates toward zero, so -90 seconds is -1 minute and 13 days is 1 week.
		int unitOp = (m_Op & UNIT_MASK);
		if (unitOp == ExpressionDateDifference.SECONDS)
			diff = secondDifference(params[0], params[1]);
		else if (unitOp == ExpressionDateDifference.MINUTES)
			diff = secondDifference(params[0], params[1]) / SECONDS_IN_MINUTE;
		else if (unitOp == ExpressionDateDifference.HOURS)
			diff = secondDifference(params[0], params[1]) / SECONDS_IN_HOUR;
		else if (unitOp == ExpressionDateDifference.DAYS)
			diff = dayDifference((Date)params[0], (Date)params[1]);
		else if (unitOp == ExpressionDateDifference.WEEKS)
			diff = dayDifference((Date)params[0], (Date)params[1]) / 7L;
		else if (unitOp == ExpressionDateDifference.MONTHS)
			diff = monthDifference((Date)params[0], (Date)params[1]);
		else if (unitOp == ExpressionDateDifference.YEARS)
			diff = monthDifference((Date)params[0], (Date)params[1]) / 12L;
		else
			throw new IllegalArgumentException("Unknown operator specified for date difference expression: " + m_Op);

		// adjust sign as needed
		int diffType = (m_Op & DIFFERENCE_TYPE_MASK);
		if (diffType == DIFFERENCE_SIGNED)
			;
		else if (diffType == DIFFERENCE_ABSOLUTE)
		{
			if (diff < 0)
				diff = -diff;
		}
		else if (diffType == DIFFERENCE_ABSOLUTE_EXCLUSIVE)
		{
			// Exclusive counts the units strictly between the two values: 3 becomes 2, while 0
			// stays 0 rather than going negative.
			if (diff < 0)
				diff = -diff;
			if (diff > 0)
				--diff;
		}
		else if (diffType == DIFFERENCE_ABSOLUTE_INCLUSIVE)
		{
			if (diff < 0)
				diff = -diff;
			// Inclusive counts both ends, so 3 becomes 4 and identical values give 1.
			++diff;
		}
		else
			throw new IllegalArgumentException("Unknown operator specified for date difference expression: " + m_Op);

		return new Double(diff);
	}

	/**
	 * Returns right minus left in seconds, so the result is positive when the right value is
	 * later. Times of day compare seconds after midnight. Dates compare milliseconds divided by
	 * 1000, which drops any leftover fraction of a second. The right value is cast to the left
	 * value's type, which the constructor's same-type check keeps consistent.
	 */
	private static long secondDifference(Object leftValue, Object rightValue)
	{
		long minuteDiff;
		if (leftValue instanceof TimeOfDay)
		{
			int leftSeconds = ((TimeOfDay)leftValue).getSecondsAfterMidnight();
			int rightSeconds = ((TimeOfDay)rightValue).getSecondsAfterMidnight();
			minuteDiff = rightSeconds - leftSeconds;
		}
		else
		{
			long leftMs = ((Date)leftValue).getTime();
			long rightMs = ((Date)rightValue).getTime();
			long msDiff = rightMs - leftMs;
			minuteDiff = msDiff / 1000L;
		}
		return minuteDiff;
	}

	private static long dayDifference(Date left, Date right)
	{
		// shift both values by the engine time zone offset before counting whole days, so the
		// difference is based on local time rather than UTC
		TimeZone tz = TimeZone.getTimeZone("GMT");
		// GMT has no offset, so both shifts add zero and this counts whole 24-hour spans: midnight
		// of one day to 23:00 of the next is 47 hours, giving 1.
		long leftMs = left.getTime();
		long rightMs = right.getTime();
		leftMs += tz.getOffset(leftMs);
		rightMs += tz.getOffset(rightMs);
		long dayDiff = (rightMs - leftMs) / MILLIS_IN_DAY;
		return dayDiff;
	}

	private static long monthDifference(Date left, Date right)
	{
		// calculate whole months between dates, taking the day of month and time of day into account
		TimeZone timeZone = TimeZone.getTimeZone("GMT");
		Calendar gcLeft = new GregorianCalendar(timeZone);
		Calendar gcRight = new GregorianCalendar(timeZone);
		gcLeft.setTime(left);
		gcRight.setTime(right);
		int yearDiff = gcRight.get(Calendar.YEAR) - gcLeft.get(Calendar.YEAR);
		int monthDiff = gcRight.get(Calendar.MONTH) - gcLeft.get(Calendar.MONTH);
		monthDiff += (yearDiff * 12);
		// When the days of month match, the time of day decides, comparing right against left.
		int dayCompare = gcRight.get(Calendar.DATE) - gcLeft.get(Calendar.DATE);
		if (dayCompare == 0)
			dayCompare = compareTimeOfDay(gcRight, gcLeft);
		// A partial month is dropped: from Jan 31 to Mar 1 the raw count is 2, but day 1 is before
		// day 31, so it becomes 1. Reversed, -2 becomes -1. A raw count of 0 is never adjusted.
		if (dayCompare < 0 && monthDiff > 0)
			--monthDiff;
		else if (dayCompare > 0 && monthDiff < 0)
			++monthDiff;
		return monthDiff;
	}

	/**
	 * Compares hour, then minute, second and millisecond, returning the first non-zero difference;
	 * monthDifference uses only its sign.
	 */
	private static int compareTimeOfDay(Calendar left, Calendar right)
	{
		// returns > 0 if left > right, < 0 if left < right and 0 if left == right
		int hourDiff = left.get(Calendar.HOUR_OF_DAY) - right.get(Calendar.HOUR_OF_DAY);
		if (hourDiff != 0)
			return hourDiff;
		int minuteDiff = left.get(Calendar.MINUTE) - right.get(Calendar.MINUTE);
		if (minuteDiff != 0)
			return minuteDiff;
		int secondDiff = left.get(Calendar.SECOND) - right.get(Calendar.SECOND);
		if (secondDiff != 0)
			return secondDiff;
		int millisecondDiff = left.get(Calendar.MILLISECOND) - right.get(Calendar.MILLISECOND);
		return millisecondDiff;
	}

	public byte getValueType()
	{
		return AttributeType.NUMBER;
	}

	/**
	 * Builds a name from the unit and the difference type, such as DayDifferenceAbsoluteInclusive
	 * for 0x23, followed by both operands.
	 */
	public String toString()
	{
		String aType = "";
		switch (m_Op & UNIT_MASK)
		{
			case SECONDS:
				aType += "Second";
				break;
			case MINUTES:
				aType += "Minute";
				break;
			case HOURS:
				aType += "Hour";
				break;
			case DAYS:
				aType += "Day";
				break;
			case WEEKS:
				aType += "Week";
				break;
			case MONTHS:
				aType += "Month";
				break;
			case YEARS:
				aType += "Year";
				break;
			default:
				aType += "INVALID";
				break;
		}
		aType += "Difference";
		switch (m_Op & DIFFERENCE_TYPE_MASK)
		{
			case DIFFERENCE_SIGNED:
				aType += "Signed";
				break;
			case DIFFERENCE_ABSOLUTE:
				aType += "Absolute";
				break;
			case DIFFERENCE_ABSOLUTE_EXCLUSIVE:
				aType += "AbsoluteExlusive";
				break;
			case DIFFERENCE_ABSOLUTE_INCLUSIVE:
				aType += "AbsoluteInclusive";
				break;
			default:
				aType += "INVALID";
				break;
		}

		return aType + " { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
	}
}
