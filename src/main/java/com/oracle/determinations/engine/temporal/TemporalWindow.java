/*
 * Turns a temporal value into one that reports, at each point in time, whether a long enough run
 * of true, uncertain or unknown (null) values has recently occurred. The public consecutive
 * methods differ only in the Calendar field they step by. Each one splits the value into slices of
 * one kind with findMatches, where a TemporalSlice records its own bounds and the bounds of the
 * surrounding run of compatible entries. applyConsecutiveMatches turns each qualifying slice into
 * a small temporal value that holds that kind over a shifted interval and false elsewhere. It then
 * folds that value into the running result through TemporalEvaluation with OrSlicer, a
 * three-valued OR.
 */
package com.oracle.determinations.engine.temporal;

import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.TemporalValue;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class TemporalWindow
{
	private TemporalWindow()
	{
		//  no instances
	}

	/**
	 * With a size of one or less there is no change point, so the base value is returned as is;
	 * otherwise the result starts false and each kind is layered in, counting units in days.
	 */
	public static Object consecutiveDays( final TemporalValue v, int requiredDays, int windowSize )
	{
		if( v.size() > 1 )
		{
			Object result = false;

			// OrSlicer treats both arguments alike, so the order of these three passes only sets
			// which slices are folded in first; TRUE beats null, null beats Uncertain, and
			// Uncertain beats false.
			result = applyConsecutiveMatches( result,  true,      findMatches( v, 0 ), Calendar.DAY_OF_MONTH, requiredDays, windowSize );
			result = applyConsecutiveMatches( result,  Uncertain.INSTANCE, findMatches( v, 1 ), Calendar.DAY_OF_MONTH, requiredDays, windowSize );
			result = applyConsecutiveMatches( result,  null,               findMatches( v, 2 ), Calendar.DAY_OF_MONTH, requiredDays, windowSize );

			return result;
		}
		else
		{
			return v.getBaseValue();
		}
	}

	/**
	 * Same as consecutiveDays, stepping by hours.
	 */
	public static Object consecutiveHours( final TemporalValue v, int requiredHours, int windowSize )
	{
		if( v.size() > 1 )
		{
			Object result = false;

			result = applyConsecutiveMatches( result,  true,      findMatches( v, 0 ), Calendar.HOUR_OF_DAY, requiredHours, windowSize );
			result = applyConsecutiveMatches( result,  Uncertain.INSTANCE, findMatches( v, 1 ), Calendar.HOUR_OF_DAY, requiredHours, windowSize );
			result = applyConsecutiveMatches( result,  null,               findMatches( v, 2 ), Calendar.HOUR_OF_DAY, requiredHours, windowSize );

			return result;
		}
		else
		{
			return v.getBaseValue();
		}
	}

	/**
	 * Same as consecutiveDays, stepping by minutes.
	 */
	public static Object consecutiveMinutes( final TemporalValue v, int requiredMinutes, int windowSize )
	{
		if( v.size() > 1 )
		{
			Object result = false;

			result = applyConsecutiveMatches( result,  true,      findMatches( v, 0 ), Calendar.MINUTE, requiredMinutes, windowSize );
			result = applyConsecutiveMatches( result,  Uncertain.INSTANCE, findMatches( v, 1 ), Calendar.MINUTE, requiredMinutes, windowSize );
			result = applyConsecutiveMatches( result,  null,               findMatches( v, 2 ), Calendar.MINUTE, requiredMinutes, windowSize );

			return result;
		}
		else
		{
			return v.getBaseValue();
		}
	}

	/**
	 * Same as consecutiveDays, stepping by seconds.
	 */
	public static Object consecutiveSeconds( final TemporalValue v, int requiredSeconds, int windowSize )
	{
		if( v.size() > 1 )
		{
			Object result = false;

			result = applyConsecutiveMatches( result,  true,      findMatches( v, 0 ), Calendar.SECOND, requiredSeconds, windowSize );
			result = applyConsecutiveMatches( result,  Uncertain.INSTANCE, findMatches( v, 1 ), Calendar.SECOND, requiredSeconds, windowSize );
			result = applyConsecutiveMatches( result,  null,               findMatches( v, 2 ), Calendar.SECOND, requiredSeconds, windowSize );

			return result;
		}
		else
		{
			return v.getBaseValue();
		}
	}

	/**
	 * requiredDays counts units of calendarField, whichever field is passed.
	 */
	private static Object applyConsecutiveMatches( Object result, Object v, List spans, int calendarField, int requiredDays, int windowSize )
	{
		OrSlicer joiner = OrSlicer.INSTANCE;

		for( int idx=0; idx<spans.size(); ++idx )
		{
			TemporalSlice slice = (TemporalSlice)spans.get( idx );

			// A slice qualifies when its compatible run is open at either side, or spans at least
			// requiredDays units from m_MatchBase to m_MatchEnd.
			if( slice.m_MatchBase == null || slice.m_MatchEnd==null || slice.m_MatchBase.add( calendarField, requiredDays ).compareTo( slice.m_MatchEnd ) <= 0 )
			{
				ArrayList matchChanges = new ArrayList();
				Object startValue = false;

				// A slice before the first change point has no start date, so the window holds v
				// from the beginning.
				if( slice.isOpenStarted )
				{
					startValue = v;
				}
				else
				{
					// The window opens at the later of one unit after the slice start and the
					// point where the run reaches the required length; a slice from day 10, a run
					// from day 10 and required 3 give max(day 11, day 13) = day 13.
					YearMonthDay windowStart;

					if( slice.m_MatchBase == null )
					{
						windowStart = slice.m_BaseTime.add( calendarField, 1 );
					}
					else
					{
						YearMonthDay minSlice = slice.m_BaseTime.add( calendarField, 1 );
						YearMonthDay minMatch = slice.m_MatchBase.add( calendarField, requiredDays );

						if( minSlice.compareTo( minMatch ) > 0 )
						{
							windowStart = minSlice;
						}
						else
						{
							windowStart = minMatch;
						}
					}

					matchChanges.add( new ChangePoint( windowStart, v ) );
				}


				// The last slice has no end date, so its window never reverts to false.
				if( !slice.isOpenEnded )
				{
					YearMonthDay windowEnd;

					if( slice.m_MatchEnd == null )
					{
						windowEnd = slice.m_EndTime.add( calendarField, windowSize );
					}
					else
					{
						// The window closes at the earlier of windowSize units past the slice end
						// and windowSize - required + 1 units past the run end; slice end day 20,
						// run end day 25, window 5 and required 3 give min(day 25, day 28) = day
						// 25.
						YearMonthDay maxSlice = slice.m_EndTime.add( calendarField, windowSize );
						YearMonthDay maxMatch = slice.m_MatchEnd.add( calendarField, windowSize - requiredDays + 1 );

						if( maxSlice.compareTo( maxMatch ) < 0 )
						{
							windowEnd = maxSlice;
						}
						else
						{
							windowEnd = maxMatch;
						}
					}

					matchChanges.add( new ChangePoint( windowEnd, false ) );
				}

				TemporalValue matchSlice = new TemporalValue( startValue, matchChanges );

				// The first param is the new window and the second is the accumulated result.
				result = TemporalEvaluation.evaluateWithSlices( null, new Object[]{matchSlice, result}, null, joiner );
			}
		}
		return result;
	}

	/**
	 * Mode 0 is TRUE, 1 is Uncertain and 2 is null; comparison is by reference, so only the
	 * Boolean.TRUE instance counts as true.
	 */
	private static boolean valueMatches( Object v, int mode )
	{
		return ( v==Boolean.TRUE && mode==0 ) || (v==Uncertain.INSTANCE && mode==1) || ( v==null && mode == 2 );
	}

	/**
	 * Collects one TemporalSlice per entry whose value matches the mode, in entry order.
	 */
	private static List findMatches( final TemporalValue v, int mode )
	{
		ArrayList result = new ArrayList();

		int count = v.size();

		for( int idx=0; idx<count; ++idx )
		{
			if( valueMatches( v.getValue( idx ), mode ) )
			{
				result.add( new TemporalSlice( v, idx ) );
			}
		}

		return result;
	}

	/**
	 * Describes entry idx of a TemporalValue: its own interval and the wider run of neighbouring
	 * entries compatible with its value.
	 */
	private static final class TemporalSlice
	{
		/**
		 * Date of entry idx, or null for entry 0, which has isOpenStarted set.
		 */
		final YearMonthDay 	m_BaseTime;
		/**
		 * Date of the next entry, or null for the last entry.
		 */
		final YearMonthDay 	m_EndTime;
		final boolean			isOpenStarted;
		final boolean			isOpenEnded;

		/**
		 * Date of the run's first entry, or null if the run reaches entry 0.
		 */
		final YearMonthDay	m_MatchBase;
		/**
		 * Date of the first entry after the run, or null if the run reaches the end.
		 */
		final YearMonthDay 	m_MatchEnd;
		/**
		 * Zero when either run bound is open.
		 */
		final int				m_MatchDays;

		TemporalSlice( final TemporalValue v, int idx  )
		{
			Object sliceValue = v.getValue( idx );
			int count = v.size();

			if( idx > 0 )
			{
				m_BaseTime = v.getDate( idx );
				isOpenStarted = false;
			}
			else
			{
				m_BaseTime = null;
				isOpenStarted = true;
			}

			if( idx == v.size() - 1 )
			{
				isOpenEnded = true;
				m_EndTime = null;
			}
			else
			{
				isOpenEnded = false;
				m_EndTime = v.getDate( idx+1 );
			}

			int matchStart;
			int matchEnd;

			// Walks back while the previous entry is compatible, so matchStart ends on the run's
			// first index.
			for( matchStart = idx; matchStart>0 && compatibleValue( sliceValue, v.getValue( matchStart-1 ) ); --matchStart )
			{
				//  search backwards
			}


			// matchEnd ends one past the run's last index.
			for( matchEnd = idx+1; matchEnd<count && compatibleValue( sliceValue, v.getValue( matchEnd ) ); ++matchEnd )
			{
				//  search forwards
			}

			if( matchStart > 0 )
			{
				m_MatchBase = v.getDate( matchStart );
			}
			else
			{
				m_MatchBase = null;
			}

			if( matchEnd<count )
			{
				m_MatchEnd = v.getDate( matchEnd );
			}
			else
			{
				m_MatchEnd = null;
			}

			if( m_MatchBase==null || m_MatchEnd == null )
			{
				m_MatchDays = 0;
			}
			else
			{
				m_MatchDays = m_MatchEnd.dayDelta( m_MatchBase );
			}
		}

		/**
		 * Stronger values extend a weaker run: a TRUE slice joins only TRUE, an Uncertain slice
		 * joins TRUE or Uncertain, and a null slice joins all three; any other value joins
		 * nothing.
		 */
		private static boolean compatibleValue( Object sliceValue, Object otherValue )
		{
			if( sliceValue == Boolean.TRUE )
			{
				return otherValue == Boolean.TRUE;
			}
			else if( sliceValue == null )
			{
				return otherValue == Boolean.TRUE || otherValue==null || otherValue == Uncertain.INSTANCE;
			}
			else if( sliceValue == Uncertain.INSTANCE )
			{
				return otherValue == Boolean.TRUE || otherValue==Uncertain.INSTANCE;
			}
			else
			{
				return false;
			}

		}

	}

	private static final class OrSlicer implements SliceEvaluator
	{
		static final OrSlicer INSTANCE = new OrSlicer();

		/**
		 * Returns TRUE if either param is TRUE, else null if either is null, else Uncertain if
		 * either is Uncertain, else false; the instance, dates and relevance are ignored.
		 */
		public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance) {
			Object first = params[ 0 ];
			Object second = params[ 1 ];

			if( first == Boolean.TRUE || second == Boolean.TRUE )
			{
				return Boolean.TRUE;
			}
			else if( first == null || second == null )
			{
				return null;
			}
			else if( first == Uncertain.INSTANCE || second == Uncertain.INSTANCE )
			{
				return Uncertain.INSTANCE;
			}
			else
			{
				return false;
			}
		}
	}
}
