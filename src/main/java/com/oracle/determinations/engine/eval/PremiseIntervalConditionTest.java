/*
 * Boolean premise asking whether a condition holds on a required number of days within a date
 * interval, counted either as one run of consecutive days or in any order. The four subexpressions
 * are start date, end date, required day count and condition, and their values arrive in params in
 * that order. evaluateSliceInterval handles unknown, uncertain and constant inputs, then hands a
 * temporal condition to the sequential or unordered scan. Both scans tally values with
 * TemporalWindowSliceCounter and report true, else unknown, else uncertain, else false.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

public final class PremiseIntervalConditionTest extends  IntervalExpression {

	private final boolean m_SequentialDays;

	public PremiseIntervalConditionTest(boolean sequentialDays, Expression startDateExpr, Expression endDateExpr,
			Expression requiredNumberOfDaysExpr, Expression conditionExpr) {
		super(startDateExpr, endDateExpr, requiredNumberOfDaysExpr, conditionExpr);

		byte startType = startDateExpr.getValueType();
		byte endType = endDateExpr.getValueType();

		// The date and day-count children are checked against flag masks, and the condition must
		// be exactly BOOLEAN.
		if ((startType & 0x50) == 0)
			throw new IllegalArgumentException("Cannot perform PremiseIntervalConditionTest for startDateExpr with type "
					+ AttributeType.toString(startDateExpr.getValueType()) + ": " + startDateExpr.toString());
		if ((endType & 0x50) == 0)
			throw new IllegalArgumentException("Cannot perform PremiseIntervalConditionTest for endDateExpr with type "
					+ AttributeType.toString(endDateExpr.getValueType()) + ": " + endDateExpr.toString());
		if ((requiredNumberOfDaysExpr.getValueType() & 0xc) == 0)
			throw new IllegalArgumentException(
					"Cannot perform PremiseIntervalConditionTest for requiredNumberOfDaysExpr with type "
							+ AttributeType.toString(requiredNumberOfDaysExpr.getValueType()) + ": " + requiredNumberOfDaysExpr.toString());
		if ((conditionExpr.getValueType() != AttributeType.BOOLEAN))
			throw new IllegalArgumentException("Cannot perform PremiseIntervalConditionTest for conditionExpr with type "
					+ AttributeType.toString(conditionExpr.getValueType()) + ": " + conditionExpr.toString());

		m_SequentialDays = sequentialDays;
	}

	/**
	 * With one required day and no ordering, the result is true when the condition is true on any
	 * single day.
	 */
	public static Expression newIntervalSometimes(Expression startDateExpr, Expression endDateExpr, Expression conditionExpr) {
		// for any >= 1 day and not required sequential
		return new PremiseIntervalConditionTest(false, startDateExpr, endDateExpr, ExpressionNumberConstant.ONE, conditionExpr);
	}

	/**
	 * "True on every day" is expressed as "not true that the condition is false on at least one
	 * day".
	 */
	public static Expression newIntervalAlways(Expression startDateExpr, Expression endDateExpr, Expression conditionExpr) {
		// all days => not(any day not)
		return new PremiseNot(new PremiseIntervalConditionTest(false, startDateExpr, endDateExpr, ExpressionNumberConstant.ONE,
				new PremiseNot(conditionExpr)));
	}

	@Override
	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	@Override
	public boolean[] getTemporalSliceMask() {
		// The condition is the only child flagged false, and evaluateSliceInterval receives it
		// either as a plain value or as a whole TemporalValue.
		return new boolean[] { true, true, true, false };
	}

	@Override
	public Object evaluateSliceInterval(EntityInstance instance, YearMonthDay sliceStartDate, YearMonthDay sliceEndDate,
			YearMonthDay intervalStartDate, YearMonthDay intervalEndDate, Object[] params, Relevance[] relevance) {
		// The day count is relevant over the slice; the condition becomes relevant over the
		// interval unless the empty-interval shortcut returns first.
		Relevance.setRelevance(relevance, 2, sliceStartDate, sliceEndDate);
		if (params[2] == Uncertain.INSTANCE)
			return Uncertain.INSTANCE;
		else if (params[2] == null) {
			// The required number of days is unknown
			Relevance.setRelevance(relevance, 3, intervalStartDate, intervalEndDate);
			return null;
		}

		Double daysObject = (Double) params[2];
		// Truncates the Double toward zero, so 2.7 required days becomes 2.
		int days = daysObject.intValue();

		// An empty interval satisfies a requirement of zero days without reading the condition.
		if (intervalEndDate.equals(intervalStartDate) && days == 0)
			return Boolean.TRUE;

		Relevance.setRelevance(relevance, 3, intervalStartDate, intervalEndDate);

		long dayDifference = intervalEndDate.dayDelta(intervalStartDate);
		// If the interval is too short, the result is false before the condition is read: for
		// example, 5 required days against an end 3 days after the start.
		if (days > dayDifference)
			return Boolean.FALSE;

		else if (params[3] == null)
			return null;
		else if (params[3].equals(Uncertain.INSTANCE))
			return Uncertain.INSTANCE;
		else if (params[3].equals(Boolean.TRUE))
			return Boolean.TRUE;
		else if (params[3].equals(Boolean.FALSE))
			return Boolean.FALSE;

		// A non-temporal condition value holds across the whole interval and was returned directly
		// above, so only a TemporalValue reaches the scans.
		TemporalValue tv = (TemporalValue) params[3];

		if (m_SequentialDays) {
			return executeSliceSequential(intervalStartDate, intervalEndDate, days, tv);
		} else {
			return executeSliceUnordered(intervalStartDate, intervalEndDate, days, tv);
		}
	}

	@Override
	public String toString() {
		return "PremiseIntervalConditionTest { startDate = " + m_SubExpressions[0] + " ; endDate = "
				+ m_SubExpressions[1] + " ; requiredNumberOfDays = " + m_SubExpressions[2]
				+ " ; condition = " + m_SubExpressions[3] + " ; sequentialDays = " + m_SequentialDays + '}';
	}

	/**
	 * Keeps a window from windowStart to windowEnd that spans at least the required days, counting
	 * change-point segments by value rather than days, and returns true once every segment in it
	 * is true. Example: 3 days required over days 0 to 4, true on 0-1, false on 1-2, true on 2-4.
	 * The window grows to 0-4, then drops the first segment to become 1-4, still holding the false
	 * one. Dropping again would leave 2 days and the end cannot move, so the result is false.
	 */
	private static Object executeSliceSequential(YearMonthDay startDate, YearMonthDay endDate, int days, TemporalValue tv) {

		// Sliding window over the change points: counts are kept up to date
		// as values scroll in at the end and out at the start
		YearMonthDay windowStart = startDate;

		TemporalWindowSliceCounter sliceCount = new TemporalWindowSliceCounter();

		boolean possiblyUncertain = false;
		boolean possiblyUnknown = false;

		YearMonthDay windowEnd = windowStart;
		// grow the first window until it spans the required number of days
		while ((windowEnd.dayDelta(windowStart) < days)) {
			Object val = tv.valueAtDate(windowEnd);
			sliceCount.countValue(val, 1);
			windowEnd = tv.nextDate(windowEnd);
			// A change point past the end date, or none at all, clamps the window end to endDate.
			if (windowEnd == null || windowEnd.after(endDate))
				windowEnd = endDate;
		}

		// slide the window along the change points up to the end date
		while (!(endDate.dayDelta(windowStart) < days)) {
			if (sliceCount.trueSlices != 0 && sliceCount.falseSlices == 0 && sliceCount.uncertainSlices == 0
					&& sliceCount.unknownSlices == 0)
				return Boolean.TRUE;
			// A window with no false segment could become all true once its unknown or uncertain
			// values are resolved, so it is recorded as a possible unknown or uncertain result.
			if (sliceCount.falseSlices == 0) {
				if (sliceCount.unknownSlices != 0)
					possiblyUnknown = true;
				else if (sliceCount.uncertainSlices != 0)
					possiblyUncertain = true;
			}

			YearMonthDay nextChangePoint = tv.nextDate(windowStart); // may be null
			if (nextChangePoint == null) {
				break; // no more change points
			}
			// The first segment is dropped only when the window would still span the required
			// days, which keeps every window at least that long.
			if (windowEnd.dayDelta(nextChangePoint) >= days) {
				// remove the value at the window start
				Object scrolledOutValue = tv.valueAtDate(windowStart);
				sliceCount.countValue(scrolledOutValue, -1);
				windowStart = nextChangePoint;
			} else {
				if (windowEnd.equals(endDate))
					break; // the window cannot be extended any further
				// extend the window end to the next change point
				Object scrolledInValue = tv.valueAtDate(windowEnd);
				sliceCount.countValue(scrolledInValue, 1);
				windowEnd = tv.nextDate(windowEnd);
				if (windowEnd == null || windowEnd.after(endDate))
					windowEnd = endDate;
			}

		}

		// A possible unknown window takes precedence over a possible uncertain one; otherwise the
		// result is false.
		if (possiblyUnknown)
			return null;
		else if (possiblyUncertain)
			return Uncertain.INSTANCE;
		else
			return Boolean.FALSE;
	}

	private static Object executeSliceUnordered(YearMonthDay startDate, YearMonthDay endDate, int days, TemporalValue tv) {

		TemporalWindowSliceCounter sliceCounter = new TemporalWindowSliceCounter();

		// Walks change points from startDate, clamping each step to endDate, and counts days per
		// value, so the counter's fields hold day totals here.
		for (YearMonthDay current = startDate; !current.equals(endDate);) {
			YearMonthDay next = tv.nextDate(current);
			if (next == null || next.after(endDate)) {
				next = endDate;
			}
			Object currentVal = tv.valueAtDate(current);
			sliceCounter.countValue(currentVal, next.dayDelta(current));
			current = next;

			// Returns as soon as the true days reach the requirement, without reading the rest of
			// the interval.
			if (sliceCounter.trueSlices >= days)
				return Boolean.TRUE;
		}

		// If unknown days could make up the shortfall, the result is unknown; else if uncertain
		// days could as well, it is uncertain. For example, 3 required days with 2 true, 1 unknown
		// and the rest false gives null.
		if (sliceCounter.unknownSlices + sliceCounter.trueSlices >= days)
			return null;
		else if (sliceCounter.unknownSlices + sliceCounter.trueSlices + sliceCounter.uncertainSlices >= days)
			return Uncertain.INSTANCE;
		else
			return false;
	}

	/**
	 * Per-value tallies: countValue ignores anything other than null, Uncertain and the two
	 * Booleans, and a negative count removes a value.
	 */
	private static final class TemporalWindowSliceCounter {

		public int trueSlices = 0;
		public int uncertainSlices = 0;
		public int falseSlices = 0;
		public int unknownSlices = 0;

		public void countValue(Object val, int count) {
			if (val == null)
				unknownSlices += count;
			else if (val == Uncertain.INSTANCE)
				uncertainSlices += count;
			else if (val.equals(Boolean.TRUE))
				trueSlices += count;
			else if (val.equals(Boolean.FALSE))
				falseSlices += count;
		}
	}

	private static final long serialVersionUID = -6854814389178626482L;

}
