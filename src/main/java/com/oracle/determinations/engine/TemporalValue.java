package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.TemporalOrderingException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instance of this class are IMMUTABLE.
 *
 */
@SuppressWarnings({ "FinalClass", "CloneableClassWithoutClone", "NonFinalFieldReferencedInHashCode" })
public final class TemporalValue implements Serializable
{
    /**
     * The value, before any changes are made, in a TemporalValue.
     */
    private final Object m_BaseValue;

    /**
     * The number of changes in this TemporalValue.
     */
    private final int m_ChangePointCount;

    /**
     * The dates at which the changes take place.
     * There are m_ChangePointCount elements in the array.
     * If m_ChangePointCount is 0 then this array is null.
     */
    private final YearMonthDay[] m_Dates;

    /**
     * The values of the changes.
     * There are m_ChangePointCount elements in the array.
     * If m_ChangePointCount is 0 then this array is null.
     * If a value is stored in m_DoubleValues then this array contains the DOUBLE_SENTINEL object
     * at that position.
     */
    private final Object[] m_ChangeValues;

    /**
     * The numeric values of the changes, as doubles.
     * There are m_ChangePointCount elements in the array.
     * This array is null if no change value is stored here.
     */
    private double[] m_DoubleValues;

    /**
     * The sentinel value to store in the m_ChangeValues array if the value is actually stored in
     * m_DoubleValues.
     */
    private static final Object DOUBLE_SENTINEL = DoubleSentinel.INSTANCE;

    // An enum constant is serializable and reads back as the same object, so the sentinel in a
    // deserialized m_ChangeValues still matches DOUBLE_SENTINEL.
    private enum DoubleSentinel { INSTANCE }

    // Any non-Number, including null and Uncertain, counts as 0.0, so callers cannot tell a real
    // zero from a missing value.
    public static double numericValue(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }
        else
        {
            return 0.0d;
        }
    }

    // Null-safe equality. Two nulls are equal, null and non-null are not, and otherwise the first
    // object's equals decides.
    public static boolean isEqual(Object obj1, Object obj2)
    {
        if ((obj1 == null) && (obj2 == null))
        {
            return true;
        }
        else if ((obj1 == null) || (obj2 == null))
        {
            return false;
        }
        else
        {
            return obj1.equals(obj2);
        }
    }

    // Normalises the caller's list in place, so entries are removed from the list that was passed
    // in. A change is kept only if its value differs from the last kept value (the base value at
    // first) and its date is strictly after the last kept date. Example: base 1 with changes
    // (d1,1), (d2,2), (d2,3), (d3,2), where d1 < d2 < d3, leaves only (d2,2).
    public static Object createAndMerge(Object baseValue, List<ChangePoint> changes)
    {
        // A null list means no changes, so the bare base value is returned rather than a
        // TemporalValue.
        if (changes == null)
        {
            return baseValue;
        }

        int idx = 0;
        Object lastValue = baseValue;
        YearMonthDay lastTime = null;
        while (idx < changes.size())
        {
            ChangePoint p = changes.get(idx);
            if (isEqual(lastValue, p.getValue()))
            {
                // The index is not advanced after a removal, because the following entry has
                // shifted down into this slot.
                changes.remove(idx);
            }
            else if ((lastTime != null) && (p.getDate().compareTo(lastTime) <= 0))
            {
                // Dates must strictly increase, so a change on the same date as, or before, the
                // last kept one is dropped. This check is skipped for the first kept change.
                changes.remove(idx);
            }
            else
            {
                lastValue = p.getValue();
                lastTime = p.getDate();
                idx += 1;
            }
        }

        // If nothing survives, the result is the plain value rather than a universal
        // TemporalValue, so callers must handle both kinds of result.
        if (changes.isEmpty())
        {
            return baseValue;
        }
        else
        {
            return new TemporalValue(baseValue, changes);
        }
    }

    /**
     * Constructor - construct an empty TemporalValue.
     */
    public TemporalValue()
    {
        m_BaseValue = null;
        m_ChangePointCount = 0;
        m_Dates = null;
        m_ChangeValues = null;
        m_DoubleValues = null;
    }

    /**
     * Constructor - construct a TemporalValue with the given base value.
     *
     * @param baseValue the initial value.
     */
    public TemporalValue(Object baseValue)
    {
        m_BaseValue = baseValue;
        m_ChangePointCount = 0;
        m_Dates = null;
        m_ChangeValues = null;
        m_DoubleValues = null;
    }

    /**
     * Constructor - create the temporal value from the given base value and list of change points.
     *
     * @param baseValue the initial value for the temporal value.
     * @param changes a list of changes to the value.
     */
    public TemporalValue(Object baseValue, List<ChangePoint> changes)
    {
        // The list is copied into arrays, so later changes to the list do not affect this
        // instance. Neither ordering nor merging is checked here.
        m_BaseValue = baseValue;
        if (changes == null)
        {
            m_ChangePointCount = 0;
            m_Dates = null;
            m_ChangeValues = null;
            m_DoubleValues = null;
        }
        else
        {
            m_ChangePointCount = changes.size();
            m_Dates = new YearMonthDay[m_ChangePointCount];
            m_ChangeValues = new Object[m_ChangePointCount];
            m_DoubleValues = null;

            for (int idx = 0; idx < m_ChangePointCount; idx += 1)
            {
                m_Dates[idx] = changes.get(idx).getDate();

                Object cv = changes.get(idx).getValue();

                // Any Number is stored as a primitive double and read back as a Double. For
                // example, an Integer 5 comes back from getValue as 5.0.
                if (cv instanceof Number)
                {
                    // The double array is allocated only when the first numeric change appears, so
                    // it stays null when there are no numbers.
                    if (m_DoubleValues == null)
                    {
                        m_DoubleValues = new double[m_ChangePointCount];
                    }
                    // The sentinel marks this slot so that getChangeValue reads the value from the
                    // double array instead.
                    m_ChangeValues[idx] = DOUBLE_SENTINEL;
                    m_DoubleValues[idx] = ((Number) cv).doubleValue();
                }
                else
                {
                    m_ChangeValues[idx] = cv;
                }
            }
        }
    }

    /**
     * Constructor - create the temporal value from the given base value and change.
     *
     * @param baseValue the initial value for the temporal value.
     * @param date1 the date of the first change.
     * @param value1 the value after the first change.
     */
    public TemporalValue(Object baseValue,
                         YearMonthDay date1, Object value1)
    {
        // The fixed-arity constructors store values exactly as given, with no sentinel and no date
        // ordering check. Call ensureChangePointsOrdered to verify the ordering.
        m_BaseValue = baseValue;
        m_ChangePointCount = 1;
        m_Dates = new YearMonthDay[] { date1 };
        m_ChangeValues = new Object[] { value1 };
        m_DoubleValues = null;
    }

    /**
     * Constructor - create the temporal value from the given base value and changes.
     *
     * @param baseValue the initial value for the temporal value.
     * @param date1 the date of the first change.
     * @param value1 the value after the first change.
     * @param date2 the date of the second change.
     * @param value2 the value after the second change.
     */
    public TemporalValue(Object baseValue,
                         YearMonthDay date1, Object value1,
                         YearMonthDay date2, Object value2)
    {
        m_BaseValue = baseValue;
        m_ChangePointCount = 2;
        m_Dates = new YearMonthDay[] { date1, date2 };
        m_ChangeValues = new Object[] { value1, value2 };
        m_DoubleValues = null;
    }

    /**
     * Constructor - create the temporal value from the given base value and changes.
     *
     * @param baseValue the initial value for the temporal value.
     * @param date1 the date of the first change.
     * @param value1 the value after the first change.
     * @param date2 the date of the second change.
     * @param value2 the value after the second change.
     * @param date3 the date of the third change.
     * @param value3 the value after the third change.
     */
    public TemporalValue(Object baseValue,
                         YearMonthDay date1, Object value1,
                         YearMonthDay date2, Object value2,
                         YearMonthDay date3, Object value3)
    {
        m_BaseValue = baseValue;
        m_ChangePointCount = 3;
        m_Dates = new YearMonthDay[] { date1, date2, date3 };
        m_ChangeValues = new Object[] { value1, value2, value3 };
        m_DoubleValues = null;
    }

    /**
     * Constructor - create the temporal value from the given base value and changes.
     *
     * @param baseValue the initial value for the temporal value.
     * @param date1 the date of the first change.
     * @param value1 the value after the first change.
     * @param date2 the date of the second change.
     * @param value2 the value after the second change.
     * @param date3 the date of the third change.
     * @param value3 the value after the third change.
     * @param date4 the date of the fourth change.
     * @param value4 the value after the fourth change.
     */
    public TemporalValue(Object baseValue,
                         YearMonthDay date1, Object value1,
                         YearMonthDay date2, Object value2,
                         YearMonthDay date3, Object value3,
                         YearMonthDay date4, Object value4)
    {
        m_BaseValue = baseValue;
        m_ChangePointCount = 4;
        m_Dates = new YearMonthDay[] { date1, date2, date3, date4 };
        m_ChangeValues = new Object[] { value1, value2, value3, value4 };
        m_DoubleValues = null;
    }

    /**
     * Determine whether the temporal value is "universal" - that is, it represents the same value
     * at all points in time.
     *
     * @return true if the temporal value is universal; otherwise, false.
     */
    public boolean isUniversal()
    {
        return (m_ChangePointCount == 0);
    }

    /**
     * Determine whether the temporal value has been unknown (null) at some point in time (whether the
     * initial value or any change value is null).
     *
     * @return true if the temporal value has ever been unknown; otherwise, false.
     */
    public boolean isEverUnknown()
    {
        // Only null counts as unknown. Uncertain.INSTANCE does not, and a numeric change (held as
        // the sentinel) is never null.
        if (m_BaseValue == null)
        {
            return true;
        }
        else
        {
            for (int i = 0; i < m_ChangePointCount; i += 1)
            {
                if (m_ChangeValues[i] == null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determine the "size" of the temporal value - that is, the number of different values it
     * contains (this is one more than the number of change points).
     *
     * @return the number of distinct instances of the temporal value.
     */
    public int size()
    {
        return 1 + m_ChangePointCount;
    }

    /**
     * Get the value of the change at the given (zero-based) change index.
     *
     * @param idx the index of the change whose value to retrieve.
     *
     * @return the value of the change at the given index.
     */
    private Object getChangeValue(int idx)
    {
        Object value = m_ChangeValues[idx];
        // An identity check against the private sentinel, which never equals a caller's value.
        if (value == DOUBLE_SENTINEL)
        {
            return m_DoubleValues[idx];
        }
        else
        {
            return value;
        }
    }

    /**
     * Get the date on which the temporal value changed to the value stored at the given index.
     * This is the date for change index-1 which is immediately prior to the given index.
     * There is no date at index 0.
     *
     * @param idx the index of the value to which the change to which the date refers.
     *
     * @return the date the value was changed to the value stored at the given index.
     */
    public YearMonthDay getDate(int idx)
    {
        // Index 0 is the base value, which has no start date. Index N is dated by change N-1.
        if (idx == 0)
        {
            return null;
        }
        else
        {
            return m_Dates[idx - 1];
        }
    }

    /**
     * Get the value at the given index.
     * Index entry 0 is the initial value, and index entry <I>N</I> is the value after change
     * <I>N</I>-1.
     *
     * @param idx the index of the value to retrieve.
     *
     * @return the value at the given index.
     */
    public Object getValue(int idx)
    {
        if (idx == 0)
        {
            return m_BaseValue;
        }
        else
        {
            return getChangeValue(idx - 1);
        }
    }

    /**
     * Get the index of the (first) change point for the given date.
     * This is the index of the last change point which is before or at the given date.
     *
     * @param d the date to search for.
     *
     * @return the index of the change point immediately at or before <I>d</I>.
     */
    public int findChangePointIndex(YearMonthDay d)
    {
        // This method relies on dates strictly ascending, and d must not be null. With dates d1,
        // d2, d3 (size 4), a query before d1 gives 0. A query on or after d2 but before d3 gives
        // 2, because a change takes effect on its own date.
        if (this.isUniversal())
        {
            return 0;
        }

        // Use a binary search.
        // Given d, we want to find change point start such that
        //  -   there is no change point before start, or the change point before start is either not
        //      after d, or at d.
        //
        //  -   start is after the last change point, or the (i+1)th change point is after d.
        //

        int startIdx = 0;
        int endIdx = size();

        while ((endIdx - startIdx) > 1)
        {
            int splitIdx = (startIdx + endIdx) / 2;

            final YearMonthDay dt = getDate(splitIdx);
            if ((dt != null) && d.before(dt))
            {
                // Work on first half:
                endIdx = splitIdx;
            }
            else
            {
                // Work on second half:
                startIdx = splitIdx;
            }
        }

        // At this point startIdx (inclusive) and endIdx (exclusive) represent the single value for
        // the time d, so return startIdx.
        return startIdx;
    }

    /**
     * Get the effective result at the given date.
     *
     * @param d the time to query the temporal value.
     *
     * @return the value effective at time d.
     */
    public Object valueAtDate(YearMonthDay d)
    {
        // A null date is treated as a request for the base value.
        if (this.isUniversal() || (d == null))
        {
            return m_BaseValue;
        }

        final int idx = findChangePointIndex(d);
        return getValue(idx);
    }

    /**
     * Get the day before the change in effect at the given date.
     *
     * @param d the date to get the change before.
     *
     * @return the day before the date of the change in effect at the given date.
     */
    public YearMonthDay previousDate(YearMonthDay d)
    {
        if (this.isUniversal())
        {
            return null;
        }

        final int idx;
        // A null date is treated as lying after every change, so the last change is used.
        if (d == null)
        {
            idx = size() - 1;
        }
        else
        {
            idx = findChangePointIndex(d);
        }

        if (idx == 0)
        {
            return null;
        }
        else
        {
            final YearMonthDay currentChangeDate = getDate(idx);
            // Returns the day before the in-effect change. For example, a change at d2 queried
            // anywhere in [d2, d3) gives d2 minus one day.
            return currentChangeDate.add(Calendar.DATE, -1);
        }
    }

    /**
     * Get the date of the change immediately following the given date.
     *
     * @param d the date to get the change after.
     *
     * @return the date of the change immediately after the given date.
     */
    public YearMonthDay nextDate(YearMonthDay d)
    {
        // Unlike previousDate, a null date here means before all changes, so the first change date
        // is returned.
        if (d == null)
        {
            return this.isUniversal() ? null : m_Dates[0];
        }

        final int idx = findChangePointIndex(d);

        // Already at the last value, so there is no later change.
        if (idx == (size() - 1))
        {
            return null;
        }
        else
        {
            return getDate(idx + 1);
        }
    }

    /**
     * Restrict the temporal value to the interval between the two given dates.
     * The resulting temporal value starts with the value in effect at <I>startDate</I> and
     * contains the changes before <I>endDate</I>.
     *
     * @param startDate the earliest date represented by the temporal value.
     * @param endDate the date before which changes are kept.
     *
     * @return the clipped temporal value, or a scalar value.
     */
    public Object clip(YearMonthDay startDate, YearMonthDay endDate)
    {
        // With no bounds the result is this same instance. Otherwise a fresh value is built.
        if ((startDate == null) && (endDate == null))
        {
            return this;
        }

        // A null startDate starts from the base value. endDate is exclusive, and a null endDate
        // keeps every later change.
        final Object baseValue = valueAtDate(startDate);
        YearMonthDay dt = this.nextDate(startDate);

        Object lastValue = baseValue;
        ArrayList<ChangePoint> changes = null;

        while ((dt != null) && ((endDate == null) || dt.before(endDate)))
        {
            final Object cv = valueAtDate(dt);

            // Consecutive equal values are merged, so clipping can only drop change points and
            // never add them.
            if (!isEqual(lastValue, cv))
            {
                if (changes == null)
                {
                    changes = new ArrayList<ChangePoint>();
                }

                changes.add(new ChangePoint(dt, cv));
                lastValue = cv;
            }

            dt = this.nextDate(dt);
        }

        // Returns a plain value when no change falls inside the window.
        if (changes != null)
        {
            return new TemporalValue(baseValue, changes);
        }
        else
        {
            return baseValue;
        }
    }

    private static String valueToString(Object val)
    {
        if (val == null)
        {
            return "unknown";
        }
        else if (val instanceof Date)
        {
            // Dates are printed in GMT with the US locale, so the output does not depend on the
            // default time zone or locale.
            return DateTimeFormatter.format("yyyy-MM-dd'T'HH:mm:ssZ",
                                            TimeZone.getTimeZone("GMT"), Locale.US,
                                            (Date) val);
        }
        else
        {
            return val.toString();
        }
    }

    /**
     * Convert the temporal value to its string representation.
     *
     * @return the string representation of the temporal value.
     */
    @Override
    public String toString()
    {
        // Format: {base, value from date, ...}. For example, {unknown, 2.0 from <d1>}; numbers
        // from the list constructor print as doubles.
        final StringBuffer sb = new StringBuffer();

        sb.append('{');

        // Always write out the base value.
        sb.append(valueToString(m_BaseValue));

        for (int idx = 0; idx < m_ChangePointCount; idx += 1)
        {
            final YearMonthDay d = m_Dates[idx];

            sb.append(", ");
            sb.append(valueToString(this.getChangeValue(idx)));
            sb.append(" from ");
            sb.append(d);
        }

        sb.append('}');

        return sb.toString();
    }

    /**
     * Determine whether this temporal value is equal to another.
     *
     * @param o the object to compare with this temporal value.
     *
     * @return true if o represents the same value(s) as this temporal value; otherwise, false.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof TemporalValue)
        {
            TemporalValue other = (TemporalValue) o;

            if (m_BaseValue == null)
            {
                if (other.m_BaseValue != null)
                {
                    return false;
                }
            }
            else
            {
                if (other.m_BaseValue == null)
                {
                    return false;
                }
                else if (m_BaseValue.equals(other.m_BaseValue) == false)
                {
                    return false;
                }
            }

            if (m_ChangePointCount != other.m_ChangePointCount)
            {
                return false;
            }
            else
            {
                for (int idx = 0; idx < m_ChangePointCount; idx += 1)
                {
                    // Values are compared through getChangeValue, so the sentinel is never
                    // compared directly and numbers compare as Doubles.
                    if (changesAreEqual(m_Dates[idx], getChangeValue(idx),
                                        other.m_Dates[idx], other.getChangeValue(idx)) == false)
                    {
                        return false;
                    }
                }

                return true;
            }
        }
        else
        {
            return false;
        }
    }

    private static boolean changesAreEqual(YearMonthDay d1, Object v1, YearMonthDay d2, Object v2)
    {
        if (v1 == null)
        {
            if (v2 != null)
            {
                return false;
            }
        }
        else
        {
            if (v1.equals(v2) == false)
            {
                return false;
            }
        }

        return d1.equals(d2);
    }

    private static int changeHashCode(YearMonthDay d1, Object v1)
    {
        return d1.hashCode() + (v1 != null ? v1.hashCode() : 0);
    }

    /**
     * Get the hash code for the temporal value.
     *
     * @return the hash code for this temporal value.
     */
    @Override
    public int hashCode()
    {
        // The hash is a plain sum of the parts, which stays consistent with equals because equal
        // instances contribute identical terms.
        int hash = (m_BaseValue != null) ? m_BaseValue.hashCode() : 0;

        for (int i = 0; i < m_ChangePointCount; i += 1)
        {
            hash += changeHashCode(m_Dates[i], this.getChangeValue(i));
        }

        return hash;
    }

    /**
     * A helper method that ensures that the values contained in this instance
     * are of the right type - that is, for any value, if it is not null, and not
     * Uncertain, it is of the correct type.
     *
     * @param dataType the type to ensure.
     *
     * @exception ClassCastException
     *      thrown if any of the values do not match the attribute type.
     * @exception IllegalArgumentException
     *      thrown if dataType is not a valid value.
     *
     * @see AttributeType
     */
    public void ensureValidType(byte dataType)
        throws ClassCastException, IllegalArgumentException
    {
        // Loop through and ensure correctness
        for (int i = 0; i < this.size(); ++i)
        {
            // Index 0 is the base value, so the base value is checked along with every change
            // value.
            final Object val = getValue(i);

            // Null and Uncertain pass for every type code. An unrecognised code therefore throws
            // only if some value is neither null nor Uncertain.
            if ((val != null) && (val != Uncertain.INSTANCE))
            {
                // The data type codes are those defined by AttributeType.
                switch (dataType)
                {
                    case AttributeType.BOOLEAN:
                    {
                        if (val instanceof Boolean == false)
                        {
                            throw new ClassCastException(
                                "Temporal Value contains values that are not of type " +
                                AttributeType.toString(dataType));
                        }
                        break;
                    }

                    // Both codes accept any Number subclass.
                    case AttributeType.NUMBER:
                    case AttributeType.CURRENCY:
                    {
                        if (val instanceof Number == false)
                        {
                            throw new ClassCastException(
                                "Temporal Value contains values that are not of type " +
                                AttributeType.toString(dataType));
                        }
                        break;
                    }

                    case AttributeType.TEXT:
                    {
                        if (val instanceof String == false)
                        {
                            throw new ClassCastException(
                                "Temporal Value contains values that are not of type " +
                                AttributeType.toString(dataType));
                        }
                        break;
                    }

                    case AttributeType.DATETIME:
                    {
                        if (val instanceof Date == false)
                        {
                            throw new ClassCastException(
                                "Temporal Value contains values that are not of type " +
                                AttributeType.toString(dataType));
                        }
                        break;
                    }

                    case AttributeType.DATE:
                    {
                        if (val instanceof YearMonthDay == false)
                        {
                            throw new ClassCastException(
                                "Temporal Value contains values that are not of type " +
                                AttributeType.toString(dataType));
                        }
                        break;
                    }

                    // This case is valid because dataType is a byte, whose range includes -128.
                    case AttributeType.TIME_OF_DAY:
                    {
                        if (val instanceof TimeOfDay == false)
                        {
                            throw new ClassCastException(
                                "Temporal Value contains values that are not of type " +
                                AttributeType.toString(dataType));
                        }
                        break;
                    }

                    default:
                    {
                        throw new IllegalArgumentException(
                            "Unrecognised data type: " + dataType);
                    }
                }
            }
        }
    }

    /**
     * Ensure all of the change points are ordered in chronological order.
     *
     * @exception TemporalOrderingException
     *     Thrown if any of the change points are not ordered in ascending order.
     */
    public void ensureChangePointsOrdered()
    {
        // Zero or one change is always ordered. Equal adjacent dates fail, because the order must
        // be strictly ascending.
        if (m_ChangePointCount > 1)
        {
            YearMonthDay lastDate = m_Dates[0];
            for (int i = 1; i < m_ChangePointCount; i += 1)
            {
                YearMonthDay nextDate = m_Dates[i];
                if (lastDate.before(nextDate) == false)
                {
                    throw new TemporalOrderingException(
                        "Temporal value contains bad change point dates after " +
                        lastDate.toString());
                }
                lastDate = nextDate;
            }
        }
    }

    /**
     * The serial version unique identifier, to guarantee versioning of serialization.
     */
    private static final long serialVersionUID = -7289179826367460706L;

    /**
     * The value before the first change point (the value at index 0).
     */
    public Object getBaseValue()
    {
        return getValue(0);
    }
}
