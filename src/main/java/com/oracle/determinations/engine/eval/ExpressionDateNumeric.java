/*
 * Adds a whole number of days, weeks, months, years, hours, minutes or seconds to a time-of-day,
 * date or date-time value. The constructor checks the operator and both operand types once and
 * fixes the left type, which is also the result type. Time of day wraps around a 24-hour clock. A
 * date keeps its EARLIEST/LATEST sentinels and clamps to them on overflow. A date-time is shifted
 * with a GregorianCalendar in the rulebase's time zone and clamped to the
 * ExpressionDateTimeConstant bounds.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class ExpressionDateNumeric extends NonConditionalSimpleBinaryExpression
{
	/**
	 * Stays within MIN_OP..MAX_OP after construction succeeds.
	 */
	private final byte m_Op;

	private final byte m_LeftType;

	public static final byte	ADD_DAYS	= 1;
	public static final byte	MIN_OP		= 1;
	public static final byte	ADD_WEEKS	= 2;
	public static final byte	ADD_MONTHS	= 3;
	public static final byte	ADD_YEARS	= 4;
	public static final byte	ADD_HOURS	= 5;
	public static final byte	ADD_MINUTES = 6;
	public static final byte	ADD_SECONDS	= 7;
	public static final byte	MAX_OP		= 7;

	public ExpressionDateNumeric(byte op, Expression left, Expression right)
	{
		super(left, right);
		this.m_LeftType = left.getValueType();

		// These checks on bitmasks of the left and right value types run in order. An unsuited
		// type-and-operator pairing is therefore reported before an out-of-range operator code.
		if (((this.m_LeftType & ~0x7f) != 0) && op < ADD_HOURS) {
			throw new IllegalArgumentException("Cannot add days, weeks, months, or years to a time of day.");
		}
		else if (((this.m_LeftType & 0x10) != 0) && op >= ADD_HOURS) {
			throw new IllegalArgumentException("Cannot add hours, minutes, or seconds to a date.");
		}
		else if (op < MIN_OP || op > MAX_OP) {
			throw new IllegalArgumentException("Cannot decipher operator " + op);
		}
		else if ((this.m_LeftType & ~0x2f) == 0) {
			throw new IllegalArgumentException("Cannot perform date expression on left expression with type " + AttributeType.toString(this.m_LeftType));
		}
		else {
			byte type = right.getValueType();
			if ((type & 0xc) == 0)
				throw new IllegalArgumentException("Cannot perform date expression on right expression with type " + AttributeType.toString(type));
		}

		this.m_Op = op;
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
	{
		if (this.m_LeftType == AttributeType.TIME_OF_DAY) {
			final TimeOfDay lv = (TimeOfDay)params[0];
			final Number rv = (Number)params[1];
			int secondsAfterMidnight = lv.getSecondsAfterMidnight();
			// intValue truncates toward zero, so an offset of 1.9 hours adds one hour.
			int offset = rv.intValue();

			switch (this.m_Op) {
				case ADD_HOURS: secondsAfterMidnight += (offset * 60 * 60); break;
				case ADD_MINUTES: secondsAfterMidnight += (offset * 60); break;
				case ADD_SECONDS: secondsAfterMidnight += offset; break;
				default: throw new IllegalArgumentException("Unknown operator specified for time of day numeric expression: " + this.m_Op);
			}

			int theNumberOfSecondsInEachDay = 86400;

			// Wraps a negative value into 0..86399. For -3600, no full day has passed, so one day
			// is added to give 82800, which is 23:00:00. For -86400, two days are added to give
			// 86400, which the next check reduces to 0.
			if (secondsAfterMidnight < 0) {
				int numberOfPastDays = (-secondsAfterMidnight) / theNumberOfSecondsInEachDay;
				secondsAfterMidnight += ((numberOfPastDays+1) * theNumberOfSecondsInEachDay);
			}
			if (secondsAfterMidnight >= theNumberOfSecondsInEachDay) {
				secondsAfterMidnight = secondsAfterMidnight % theNumberOfSecondsInEachDay;
			}

			int second = secondsAfterMidnight;
			// Splits the seconds into h:m:s; 3725 gives 1:02:05.
			int hour = second / (60 * 60);
			second -= (hour * (60 * 60));
			int minute = second / 60;
			second -= (minute * 60);

			return new TimeOfDay(hour, minute, second);
		}
		else if (this.m_LeftType == AttributeType.DATE) {
			final YearMonthDay lv = (YearMonthDay)params[0];
			final Number rv = (Number)params[1];

			// The sentinels stand for open bounds and pass through unchanged.
			if (lv.equals(YearMonthDay.EARLIEST) || lv.equals(YearMonthDay.LATEST))
				return lv;

			int offset = rv.intValue();
			try {
				YearMonthDay result;
				switch (m_Op) {
					case ADD_DAYS: result = lv.add(Calendar.DAY_OF_MONTH, offset); break;
					case ADD_MONTHS: result = lv.add(Calendar.MONTH, offset); break;
					case ADD_WEEKS: result = lv.add(Calendar.WEEK_OF_YEAR, offset); break;
					case ADD_YEARS: result = lv.add(Calendar.YEAR, offset); break;
					default: throw new IllegalArgumentException("Unknown operator specified for date numeric expression: " + m_Op);
				}
				return result;
			}
			catch(RuntimeException ex) {
				if (offset > 0)
					return YearMonthDay.LATEST;

				return YearMonthDay.EARLIEST;
			}
		}
		else {
			final Date lv = (Date)params[0];
			final Number rv = (Number)params[1];

			if (lv.equals(ExpressionDateTimeConstant.EARLIEST_VALUE) || lv.equals(ExpressionDateTimeConstant.LATEST_VALUE))
				return lv;

			TimeZone tz = instance.getEntity().getRulebase().getTimeZone();
			Calendar gc = new GregorianCalendar(tz);

			int field;
			int offset = rv.intValue();

			gc.setTime(lv);
			switch (this.m_Op) {
				case ADD_DAYS: field = Calendar.DAY_OF_MONTH; break;
				case ADD_MONTHS: field = Calendar.MONTH; break;
				// Weeks are added as seven times as many days.
				case ADD_WEEKS: field = Calendar.DAY_OF_MONTH; offset *= 7; break;
				case ADD_YEARS: field = Calendar.YEAR; break;
				case ADD_HOURS: field = Calendar.HOUR_OF_DAY; break;
				case ADD_MINUTES: field = Calendar.MINUTE; break;
				case ADD_SECONDS: field = Calendar.SECOND; break;
				default: throw new IllegalArgumentException("Unknown operator specified for date numeric expression: " + this.m_Op);
			}
			try {
				gc.add(field, offset);
			}
			catch (IllegalArgumentException ex) {
				if (offset > 0)
					return ExpressionDateTimeConstant.LATEST_VALUE;
				return ExpressionDateTimeConstant.EARLIEST_VALUE;
			}
			Date result = gc.getTime();
			// The bounds count as reached when they are equalled as well as when they are passed.
			if (result.equals(ExpressionDateTimeConstant.EARLIEST_VALUE) || result.before(ExpressionDateTimeConstant.EARLIEST_VALUE))
				return ExpressionDateTimeConstant.EARLIEST_VALUE;
			else if (result.equals(ExpressionDateTimeConstant.LATEST_VALUE) || result.after(ExpressionDateTimeConstant.LATEST_VALUE))
				return ExpressionDateTimeConstant.LATEST_VALUE;
			return result;
		}
	}

	@Override
	public byte getValueType()
	{
		return this.m_LeftType;
	}

	@Override
	public String toString()
	{
		String type;
		switch (this.m_Op) {
			case ADD_DAYS: type = "AddDays"; break;
			case ADD_WEEKS: type = "AddWeeks"; break;
			case ADD_MONTHS: type = "AddMonths"; break;
			case ADD_YEARS: type = "AddYears"; break;
			case ADD_HOURS: type = "AddHours"; break;
			case ADD_MINUTES: type = "AddMinutes"; break;
			case ADD_SECONDS: type = "AddSeconds"; break;
			default: type = "Unknown"; break;
		}
		return "ExpressionDate" + type + " { left = " + m_Left + " ; right = " + m_Right + " }";
	}

	/**
	 * Deserialization rebuilds the object through the constructor, so its operand and operator
	 * checks run again.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return new ExpressionDateNumeric(this.m_Op, this.m_Left, this.m_Right);
	}
}
