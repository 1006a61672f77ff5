package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.temporal.TemporalWindow;

import java.util.Calendar;

/**
 * This class represents the expression TemporalConsecutiveDays.
 */
public final class ExpressionTemporalConsecutiveDays extends SimpleExpression
{
	private static final long serialVersionUID = -1819941699719667143L;
	
	/**
	 * Construct an Expression instance from expressions representing the value expression, the
	 * days expression and the minimum days expression.
	 * @param value The value expression, which may not be null.
	 * @param days The expression specifying the maximum number of days over which the aggregation
	 *        of the value expression is to take place. This expression may not be null.
	 * @param minDays The expression specifying the minimum number of days that must have a value
	 *        for the slice value for each slice to be truthy. This expression may not be null.
	 * @throws IllegalArgumentException if the parameters are incompatible for TemporalConsecutiveDays.
	 * @throws NullPointerException if the value, days or minDays expressions are null.
	 */
	public ExpressionTemporalConsecutiveDays(Expression minDays, Expression days, Expression value)
	{
		// Sub-expressions are stored as value, days, minDays, the reverse of the parameter order.
		// evaluateSlice and toString index them as 0, 1 and 2 in that stored order.
		super(value, days, minDays);
		
		// The value must have type exactly 1, while days and minDays need only share a bit with
		// mask 0xc.
		if (value.getValueType() != AttributeType.BOOLEAN)
			throw new IllegalArgumentException("Cannot perform temporal consecutive days with a temporal value expression with type " + AttributeType.toString(value.getValueType()) + ": " + value.toString());
		if (!((days.getValueType() & 0xc) != 0))
			throw new IllegalArgumentException("Cannot perform temporal consecutive days with a days expression with type " + AttributeType.toString(days.getValueType()) + ": " + days.toString());
		if (!((minDays.getValueType() & 0xc) != 0))
			throw new IllegalArgumentException("Cannot perform temporal consecutive days with a minDays expression with type " + AttributeType.toString(minDays.getValueType()) + ": " + minDays.toString());
	} // End constructor.
	
	
	/**
	 * @see com.oracle.determinations.engine.local.eval.SimpleExpression#evaluateSlice(com.oracle.determinations.engine.local.EntityInstance, com.oracle.determinations.engine.local.temporal.YearMonthDay, com.oracle.determinations.engine.local.temporal.YearMonthDay, java.lang.Object[], com.oracle.determinations.engine.local.eval.Relevance[])
	 */
	@Override
	public Object evaluateSlice(EntityInstance currentInstance, YearMonthDay relevanceStartDate, YearMonthDay relevanceEndDate, Object[] subExpressionValues, Relevance[] relevance)
	{
		boolean bMinDaysUnknown = true;
		int numDays = 0;
		int minDays = 0;

		// minDays is checked first, so a minDays of 0 yields TRUE even when days or value is
		// unknown or uncertain. The Double is truncated, e.g. 2.9 gives 2.
		if (subExpressionValues[2] != null && subExpressionValues[2] != Uncertain.INSTANCE)
		{
			minDays = ((Double)subExpressionValues[2]).intValue();
			bMinDaysUnknown = false;
			if (minDays == 0)
			{
				// if minDays == 0 then do sustained for 0 days, i.e. true.
				if (relevance != null)
					relevance[2].setRelevance(relevanceStartDate, relevanceEndDate);
				return Boolean.TRUE;
			}
		}
		
		// With days 0, an unknown or uncertain minDays is passed through as the result, and any
		// known nonzero minDays gives FALSE.
		if (subExpressionValues[1] != null && subExpressionValues[1] != Uncertain.INSTANCE)
		{
			numDays = ((Double)subExpressionValues[1]).intValue();
			if (numDays == 0)
			{
				// if numDays == 0 then do sustained for 0 days over any minDays specified, i.e.
				// if minDays is unknown then the answer is the minDays value, rather than false
				if (relevance != null)
				{
					relevance[1].setRelevance(relevanceStartDate, relevanceEndDate);
					relevance[2].setRelevance(relevanceStartDate, relevanceEndDate);
				}
				
				if (bMinDaysUnknown)
					return subExpressionValues[2];
				else
					return Boolean.FALSE;
			}
		}
		
		// Uncertain wins over null, so one uncertain and one null input give Uncertain. The value
		// is marked relevant over all time, not just the slice.
		if (subExpressionValues[1] == Uncertain.INSTANCE || subExpressionValues[2] == Uncertain.INSTANCE)
		{
			if (relevance != null)
			{
				if (subExpressionValues[0] != null)
					relevance[0].setRelevance(YearMonthDay.EARLIEST, YearMonthDay.LATEST);
				
				if (subExpressionValues[1] != null)
					relevance[1].setRelevance(relevanceStartDate, relevanceEndDate);
				
				if (subExpressionValues[2] != null)
					relevance[2].setRelevance(relevanceStartDate, relevanceEndDate);
			}
			return Uncertain.INSTANCE;
		}
		
		if (subExpressionValues[1] == null || subExpressionValues[2] == null)
		{
			// unknown.
			if (relevance != null)
			{
				relevance[0].setRelevance(YearMonthDay.EARLIEST, YearMonthDay.LATEST);
				relevance[1].setRelevance(relevanceStartDate, relevanceEndDate);
				relevance[2].setRelevance(relevanceStartDate, relevanceEndDate);
			}
			return null;
		}

		if(relevance != null)
		{
			relevance[1].setRelevance(relevanceStartDate, relevanceEndDate);
			relevance[2].setRelevance(relevanceStartDate, relevanceEndDate);
		}
		
		// A minimum above the window length can never be met, so FALSE is returned without reading
		// the value or marking it relevant.
		if (minDays > numDays)
		{
			return Boolean.FALSE;
		}
					
		if(relevance != null)
		{
			// The value is read over the slice moved back in time: the start moves numDays earlier
			// and the end one day earlier. A slice from the 10th to the 20th with numDays 5 gives
			// the 5th to the 19th.
			relevance[0].setRelevance(relevanceStartDate.add(Calendar.DATE, - numDays), relevanceEndDate.add(Calendar.DATE, -1));
		}
		
		Object tv = subExpressionValues[0];
		
		// A value that is not a TemporalValue, such as a constant, null or Uncertain, is returned
		// as it is.
		if (tv instanceof TemporalValue)
		{
			tv = TemporalWindow.consecutiveDays( (TemporalValue) tv, minDays, numDays);
		}

		return tv;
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
	 * @see com.oracle.determinations.engine.local.eval.SimpleExpression#getTemporalSliceMask()
	 */
	@Override
	public boolean[] getTemporalSliceMask()
	{
		// Only days and minDays are sliced, which is why evaluateSlice can cast them to single
		// Double values while the value may still be a TemporalValue.
		return new boolean[] { false, true, true };
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ExpressionTemporalConsecutiveDays { value = " + m_SubExpressions[0] + " ; days = " + m_SubExpressions[1] + " ; minDays = " + m_SubExpressions[2] + " }";
	}
	
} // End class ExpressionTemporalConsecutiveDays
