/*
 * Holds a value that changes over time as a base value plus an array of change points, each giving
 * a date from which a new value applies. Index 0 stands for the base value with no date, and index
 * i stands for change point i-1, so size, getDate and getValue share one indexing.
 * findChangePointIndex binary-searches that indexing, and valueAtDate, previousDate, nextDate and
 * clip build on it. The search assumes strictly rising dates: createAndMerge enforces this by
 * dropping points, ensureChangePointsOrdered checks it, and the constructors take points as given.
 */
package com.oracle.determinations.engine.local.temporal;

import com.oracle.determinations.engine.DeterminationsEngineTimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class TemporalValue
	implements Serializable
{
	/**
	 * Any non-Number, null included, yields 0.0.
	 */
	public static double numericValue(Object v)
	{
		if(v instanceof Number) return(((Number)v).doubleValue());
		return(0.0);
	}

	public static boolean isEqual(Object v1, Object v2)
	{
		if(v1 == null && v2 == null) return(true);
		else if(v1 == null || v2 == null) return(false);
		else return(v1.equals(v2));
	}

	/**
	 * Walks the list once and removes in place, from the caller's own list, each point whose value
	 * equals the value in force before it or whose date is not after the last kept date. For
	 * example, base 5 with points (D1,5),(D2,7),(D1',9), where D1' is on or before D2, keeps only
	 * (D2,7). A null list, or one emptied this way, returns the bare value instead of a
	 * TemporalValue.
	 */
	public static Object createAndMerge(Object v, List changes)
	{
		if(changes == null) return(v);

		//	Get rid of equal values and out-of-order dates
		int idx = 0;
		Object lastValue = v;
		ChangePointDate lastTime = null;
		while(idx < changes.size())
		{
			ChangePoint p = (ChangePoint)changes.get(idx);
			if(isEqual(lastValue, p.getValue())) changes.remove(idx);
			else if(lastTime != null && p.getDate().compareTo(lastTime) <= 0) changes.remove(idx);
			else
			{
				lastValue = p.getValue();
				lastTime = p.getDate();
				++idx;
			}
		}

		//	Create the temporal value
		if(changes.isEmpty()) return(v);
		else return(new TemporalValue(v, changes));
	}

	private final Object				m_BaseValue;
	/**
	 * Change points in the order given; an empty array means the value never changes, as
	 * isUniversal reports.
	 */
	private final ChangePoint[]			m_ChangePoints;

	/**
	 * Shared zero-length array for the unchanging case, so no instance holds a null change-point
	 * array.
	 */
	private static final ChangePoint[] EMPTY_VALUES = new ChangePoint[0];

	private static final long serialVersionUID = -7289179826367460706L;

	public TemporalValue()
	{
		m_BaseValue = null;
		m_ChangePoints = EMPTY_VALUES;
	}

	public TemporalValue(Object v)
	{
		m_BaseValue = v;
		m_ChangePoints = EMPTY_VALUES;
	}

	/**
	 * Copies the list's points into a new array in list order, without checking their values or
	 * dates.
	 */
	public TemporalValue(Object v, List changes)
	{
		//	Initialise
		m_BaseValue = v;
		if(changes == null) m_ChangePoints = EMPTY_VALUES;
		else
		{
			m_ChangePoints = new ChangePoint[changes.size()];
			changes.toArray(m_ChangePoints);
		}
	}

	public TemporalValue(Object v, ChangePointDate d1, Object v1)
	{
		m_BaseValue = v;
		m_ChangePoints =	new ChangePoint[] {
					new ChangePoint(d1, v1) };
	}

	public TemporalValue(
		Object v,
		ChangePointDate d1, Object v1,
		ChangePointDate d2, Object v2)
	{
		m_BaseValue = v;
		m_ChangePoints =	new ChangePoint[] {
					new ChangePoint(d1, v1),
					new ChangePoint(d2, v2) };
	}

	public TemporalValue(
		Object v,
		ChangePointDate d1, Object v1,
		ChangePointDate d2, Object v2,
		ChangePointDate d3, Object v3)
	{
		m_BaseValue = v;
		m_ChangePoints =	new ChangePoint[] {
					new ChangePoint(d1, v1),
					new ChangePoint(d2, v2),
					new ChangePoint(d3, v3) };
	}

	public TemporalValue(
		Object v,
		ChangePointDate d1, Object v1,
		ChangePointDate d2, Object v2,
		ChangePointDate d3, Object v3,
		ChangePointDate d4, Object v4)
	{
		m_BaseValue = v;
		m_ChangePoints =	new ChangePoint[] {
					new ChangePoint(d1, v1),
					new ChangePoint(d2, v2),
					new ChangePoint(d3, v3),
					new ChangePoint(d4, v4) };
	}

	public boolean isUniversal()
	{
		return(m_ChangePoints.length == 0);
	}

	/**
	 * Null stands for an unknown value, so any null base or change value makes the result true.
	 */
	public boolean isEverUnknown()
	{
		if(m_BaseValue == null) return(true);
		for(int i = 0; i < m_ChangePoints.length; ++i)
		{
			if(m_ChangePoints[i].getValue() == null)
				return(true);
		}
		return(false);
	}

	public int size()
	{
		return(1+m_ChangePoints.length);
	}

	/**
	 * Index 0 is the base value, which applies before every change date and so has no date; valid
	 * indices run from 0 to size()-1.
	 */
	public ChangePointDate getDate(int idx)
	{
		if(idx == 0) return(null);
		else return(m_ChangePoints[idx - 1].getDate());
	}

	public Object getValue(int idx)
	{
		if(idx == 0) return(m_BaseValue);
		else return(m_ChangePoints[idx - 1].getValue());
	}

	protected Object getBaseValue()
	{
		return(m_BaseValue);
	}

	/**
	 * Returns the index whose period contains d, that is, the last index whose date is on or
	 * before d, or 0 when d is before every change. For points D1<D2<D3 and d equal to D2, the
	 * range [0,4) splits at 2; D2 is not after d, so start becomes 2. The next split is 3; d is
	 * before D3, so end becomes 3, and 2 is returned. d must not be null once there are change
	 * points.
	 */
	public int findChangePointIndex(ChangePointDate d)
	{
		//	Quick escape with universal value
		if(isUniversal()) return(0);

		//	Binary search
		int startIdx = 0, endIdx = size();
		while((endIdx - startIdx) > 1)
		{
			int splitIdx = (startIdx + endIdx) / 2;
			ChangePointDate dt = getDate(splitIdx);
			if(dt == null || !d.before(dt)) startIdx = splitIdx;
			else endIdx = splitIdx;
		}

		//	Done
		return(startIdx);
	}

	/**
	 * A null date is treated as lying before every change, so it reads the base value without
	 * searching.
	 */
	public Object valueAtDate(ChangePointDate d)
	{
		//	Basically binary-search
		if(isUniversal() || d == null) return(m_BaseValue);
		else
		{
			int idx = findChangePointIndex(d);
			return(getValue(idx));
		}
	}

	/**
	 * Gives the last day of the period before the one containing d, computed as one day before
	 * that period's change date. A null d looks at the final period. A d in the base period, or an
	 * unchanging value, has no earlier period and yields null.
	 */
	public ChangePointDate previousDate(ChangePointDate d)
	{
		int idx;

		if(isUniversal()) return(null);
		else if(d == null) idx = size() - 1;
		else idx = findChangePointIndex(d);

		if(idx == 0) return(null);
		else
		{
			ChangePointDate currentChangeDate = getDate(idx);
			return(currentChangeDate.add(Calendar.DATE, -1));
		}
	}

	/**
	 * Returns the start date of the period after the one containing d, or null when d is already
	 * in the last period; a null d asks for the first change date.
	 */
	public ChangePointDate nextDate(ChangePointDate d)
	{
		//	Escape...
		if(d == null)
		{
			if(isUniversal()) return(null);
			else return(m_ChangePoints[0].getDate());
		}

		//	Find...
		int idx = findChangePointIndex(d);
		if(idx == (size() - 1)) return(null);
		else return(getDate(idx + 1));
	}

	/**
	 * Restricts the value to dates from startDate up to but not including endDate, treating a null
	 * bound as open. The value at startDate becomes the new base, and each later change date
	 * before endDate is kept only if its value differs from the last kept one. The result is this
	 * object when both bounds are null, a plain value when nothing changes inside the range, and a
	 * new TemporalValue otherwise.
	 */
	public Object clip(ChangePointDate startDate, ChangePointDate endDate)
	{
		//	Early escape
		if(startDate == null && endDate == null) return(this);

		//	Lets try and make this fairly efficient.............
		Object baseValue = valueAtDate(startDate);

		ChangePointDate dt = nextDate(startDate);
		Object lastValue = baseValue;
		ArrayList changes = null;
		while(dt != null && (endDate == null || dt.before(endDate)))
		{
			Object cv = valueAtDate(dt);
			if(!isEqual(lastValue, cv))
			{
				if(changes == null) changes = new ArrayList();
				changes.add(new ChangePoint(dt, cv));
				lastValue = cv;
			}
			dt = nextDate(dt);
		}

		if(changes != null) return(new TemporalValue(baseValue, changes));
		else return(baseValue);
	}

	/**
	 * Null prints as unknown; a Date whose default date-time format ends in a midnight time is
	 * printed with the date-only format instead.
	 */
	private static String valueToString(Object val)
	{
		if(val == null) return("unknown");
		else if (val instanceof Date)
		{
			String result = SimpleDateFormat.getDateTimeInstance().format((Date)val);
			if(result.endsWith(" 00:00:00"))
				result = SimpleDateFormat.getDateInstance().format((Date)val);
			return(result);
		}
		else return(val.toString());
	}

	/**
	 * Renders as {base, value from date, ...} in change-point order.
	 */
	public String toString()
	{
		StringBuffer v = new StringBuffer();
		v.append('{');
		v.append(valueToString(m_BaseValue));
		for(int idx = 0; idx < m_ChangePoints.length; ++idx)
		{
			ChangePoint change = m_ChangePoints[idx];
			ChangePointDate d = change.getDate();
			v.append(", ");
			v.append(valueToString(change.getValue()));
			v.append(" from ");
			v.append(d);
		}
		v.append('}');
		return(v.toString());
	}

	/**
	 * Equal only when the base values match, with two nulls counting as equal, and the change
	 * points match pairwise in the same order.
	 */
	public boolean equals(Object other)
	{
		if(other instanceof TemporalValue)
		{
			TemporalValue b = (TemporalValue)other;

			/*	1. Base value	*/
			if(m_BaseValue == null)
			{
				if(b.m_BaseValue != null)
				{
					return(false);
				}
			}
			else if(b.m_BaseValue == null)
			{
				return(false);
			}
			else
			{
				if(!m_BaseValue.equals(b.m_BaseValue))
				{
					return(false);
				}
			}

			/*	2. Change points	*/
			if(m_ChangePoints.length != b.m_ChangePoints.length)
			{
				return(false);
			}
			for(int idx = 0; idx < m_ChangePoints.length; ++idx)
			{
				if(!m_ChangePoints[idx].equals(b.m_ChangePoints[idx]))
				{
					return(false);
				}
			}

			/*	Ok!	*/
			return(true);
		}
		else
		{
			return(false);
		}
	}

	/**
	 * Sums the element hashes, so instances that equals treats as equal, having equal elements,
	 * get equal hashes.
	 */
	public int hashCode()
	{
		int hash = (m_BaseValue != null ? m_BaseValue.hashCode() : 0);
		for(int i = 0; i < m_ChangePoints.length; ++i)
		{
			hash += m_ChangePoints[i].hashCode();
		}
		return hash;
	}

	/**
	 * Checks each non-null value other than Uncertain.INSTANCE against the Java class expected for
	 * the type code: 4 and 8 need a Number, 2 a String, 1 a Boolean, 16 and 64 a Date, and -128 a
	 * DeterminationsEngineTimeOfDay. Any other code throws IllegalArgumentException, but only once
	 * some value reaches the switch, so a value made only of nulls or Uncertain passes with any
	 * code.
	 */
	public void ensureValidType(
		byte	dataType)
		throws ClassCastException, IllegalArgumentException
	{
		for(int i = 0; i < this.size(); ++i)
		{
			Object val = getValue(i);
			if(val == null || val == Uncertain.INSTANCE) continue;

			switch(dataType)
			{
			case 4:
			case 8:
	        		if(!(val instanceof Number))
				{
					throw new ClassCastException(
						"Temporal Value contains values that are not of type " +
						AttributeType.toString(dataType));
				}
				break;
			case 2:
				if(!(val instanceof String))
				{
					throw new ClassCastException(
						"Temporal Value contains values that are not of type " +
						AttributeType.toString(dataType));
				}
				break;
			case 1:
				if(!(val instanceof Boolean))
				{
					throw new ClassCastException(
						"Temporal Value contains values that are not of type " +
						AttributeType.toString(dataType));
				}
				break;
			case 16:
			case 64:
				if(!(val instanceof java.util.Date))
				{
					throw new ClassCastException(
						"Temporal Value contains values that are not of type " +
						AttributeType.toString(dataType));
				}
				break;
			case -128:
				if(!(val instanceof DeterminationsEngineTimeOfDay))
				{
					throw new ClassCastException(
						"Temporal Value contains values that are not of type " +
						AttributeType.toString(dataType));
				}
				break;
			default:
				throw new IllegalArgumentException("Unrecognised data type: " + dataType);
			}
		}
	}

	/**
	 * Throws when a change date is not strictly after the one before it, which is the order the
	 * binary search in findChangePointIndex relies on; zero or one change point always passes.
	 */
	public void ensureChangePointsOrdered()
	{
	    if (m_ChangePoints.length <= 1)
	    {
	        return;
	    }
	
	    ChangePointDate lastDate = m_ChangePoints[0].getDate();
	    for (int i = 1; i < m_ChangePoints.length; i++)
	    {
	        ChangePointDate nextDate = m_ChangePoints[i].getDate();
	        if (!lastDate.before(nextDate))
	        {
	            throw new IllegalArgumentException(
	                "Temporal value contains bad change point dates after " +
	                    lastDate.toString());
	        }
	        lastDate = nextDate;
	    }
	}
}
