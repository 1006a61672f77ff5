/*
 * Iterates over the periods in which each sliced parameter holds one value, keeping for each
 * parameter the index of its current slot. Callers call next() until it returns false and read
 * getSliceStart, getSliceEnd and getValue between calls. Calling resetToInterval first limits the
 * walk to a start and end date; otherwise the walk runs from EARLIEST to LATEST.
 */
package com.oracle.determinations.engine.temporal;

import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

public final class TemporalSlicer
{
	private final Object[]		m_Values;
	private final boolean[]		m_SliceMask;
	/**
	 * Per-parameter slot index into its TemporalValue; it stays 0 for parameters that are not
	 * sliced.
	 */
	private final int[]		m_Indices;
	private		YearMonthDay	m_SliceStart;
	private		YearMonthDay	m_SliceEnd;
	/**
	 * Exclusive end of the walk; next() stops once a slice would start on or after it.
	 */
	private		YearMonthDay	m_LastDateToSlice;

	public TemporalSlicer(
		Object[]	params)
	{
		this(params, null);
	}

	public TemporalSlicer(
		Object[]	params,
		boolean[]	sliceMask)
	{
		m_Values = params;
		m_SliceMask = sliceMask;
		m_Indices = new int[params.length];
		m_SliceStart = null;
		m_SliceEnd = null;
		m_LastDateToSlice = YearMonthDay.LATEST;
	}

	/**
	 * Positions each sliced parameter on its last slot whose change date is before startDate. A
	 * change exactly at startDate is then picked up by the next call to next(), which advances
	 * past dates on or before the slice start.
	 */
	public void resetToInterval(
		YearMonthDay	startDate,
		YearMonthDay	endDate)
	{
		//	Reset indices passed start date position
		for(int i = 0; i < m_Values.length; ++i)
		{
			if(!(m_Values[i] instanceof TemporalValue) ||
			    (m_SliceMask != null && m_SliceMask[i] == false))
			{
				m_Indices[i] = 0;
				continue;
			}

			TemporalValue tv = (TemporalValue)m_Values[i];

			int startIndex = 0;
			for(; (startIndex + 1) < tv.size();)
			{
				YearMonthDay nextDate = tv.getDate(startIndex + 1);
				if(!nextDate.before(startDate)) break;
				++startIndex;
			}

			m_Indices[i] = startIndex;
		}

		//	Known state
		m_SliceStart = startDate;
		m_SliceEnd = null;
		m_LastDateToSlice = endDate;
	}

	/**
	 * Starts the slice where the previous one ended and advances each sliced parameter at most one
	 * slot when its next change is on or before that start. It then ends the slice at the soonest
	 * following change date, clipped to the last date. Example: one parameter changing at D1 gives
	 * [EARLIEST,D1), then [D1,LATEST), then false.
	 */
	public boolean next()
	{
		//	First call?
		if(m_SliceStart == null)
		{
			for(int i = 0; i < m_Values.length; ++i) m_Indices[i] = 0;
			m_SliceStart = YearMonthDay.EARLIEST;
		}

		//	Next slice starts where previous one ended
		if(m_SliceEnd != null)
		{
			m_SliceStart = m_SliceEnd;
		}

		//	End of the line?
		if(!m_SliceStart.before(m_LastDateToSlice))
		{
			return(false);
		}

		//	Estimate end
		YearMonthDay nextDate = m_LastDateToSlice;
		for(int i = 0; i < m_Values.length; ++i)
		{
			//	Valid temporal value?
			if(!(m_Values[i] instanceof TemporalValue) ||
			    (m_SliceMask != null && m_SliceMask[i] == false))
			{
				continue;
			}

			TemporalValue tv = (TemporalValue)m_Values[i];

			//	Increment slice index
			if((m_Indices[i]+1) < tv.size())
			{
				if(!tv.getDate(m_Indices[i]+1).after(m_SliceStart))
				{
					++(m_Indices[i]);
				}
			}

			//	The last slot runs to the end of the interval
			YearMonthDay currentNextDate;
			if((m_Indices[i]+1) == tv.size())
			{
				currentNextDate = m_LastDateToSlice;
			}
			else
			{
				currentNextDate = tv.getDate(m_Indices[i]+1);
				if(currentNextDate.after(m_LastDateToSlice))
					currentNextDate = m_LastDateToSlice;
			}

			if(currentNextDate.before(nextDate)) nextDate = currentNextDate;
		}

		//	Known state
		m_SliceEnd = nextDate;

		//	Iterate...
		return(true);
	}

	public YearMonthDay getSliceStart()
	{
		return(m_SliceStart);
	}

	public YearMonthDay getSliceEnd()
	{
		return(m_SliceEnd);
	}

	/**
	 * Gives the value in force in the current slice, or the parameter itself when it is not
	 * sliced; this is only meaningful after next() has returned true.
	 */
	public Object getValue(
		int	index)
	{
		//	Must be called inside the slice
		if(!(m_Values[index] instanceof TemporalValue) ||
		    (m_SliceMask != null && m_SliceMask[index] == false))
		{
			return(m_Values[index]);
		}

		//	Get value out of temporal value
		TemporalValue tv = (TemporalValue)m_Values[index];
		return(tv.getValue(m_Indices[index]));
	}
}
