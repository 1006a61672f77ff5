package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.TimeOfDay;

import java.io.Serializable;

/**
 * The implementation of the time of day attribute restrictions.
 *
 */
@SuppressWarnings({ "FinalClass" })
final class TimeOfDayAttributeRestrictions implements AttributeValueRestrictions, Serializable
{
    //--- FIELDS ---

    /**
     * The minimum allowed value for this time of day.
     */
    private final TimeOfDay m_MinValue;

    /**
     * The maximum allowed value for this time of day.
     */
    private final TimeOfDay m_MaxValue;

    /**
     * The serial version UID, for serialization / deserialization.
     */
    private static final long serialVersionUID = 6789111479059497382L;

    //--- CONSTRUCTORS ---

    /**
     * Create the time of day restriction based on the given minimum and maximum values.
     *
     * @param minValue the smallest allowed value for this time.
     * @param maxValue the largest allowed value for this time.
     */
    public TimeOfDayAttributeRestrictions(TimeOfDay minValue, TimeOfDay maxValue)
    {
        m_MinValue = minValue;
        m_MaxValue = maxValue;
    }

    //--- OPERATIONS ---


    @Override
    public void doCheckInputValidation(String attrName, Object value)
        throws com.oracle.determinations.engine.exceptions.ValidationException
    {
        // The cast throws ClassCastException for any value that is not a TimeOfDay.
        final TimeOfDay theTimeOfDay = (TimeOfDay) value;

        // Test the max value
        if ((m_MaxValue != null) && (m_MaxValue.compareTo(theTimeOfDay) < 0))
        {
            // Throw validation exception reporting max
            throw new com.oracle.determinations.engine.exceptions.ValidationException(
                "The time of day for attribute '" + attrName + "' can not be later than " +
                m_MaxValue.toString());
        }

        // Test the min value
        if ((m_MinValue != null) && (m_MinValue.compareTo(theTimeOfDay) > 0))
        {
            // Throw validation exception reporting min
            throw new com.oracle.determinations.engine.exceptions.ValidationException(
                "The time of day for attribute '" + attrName + "' can not be earlier than " +
                m_MinValue.toString());
        }
    }

    @Override
    public Object getMinValue()
    {
        return m_MinValue;
    }

    @Override
    public Object getMaxValue()
    {
        return m_MaxValue;
    }

    @Override
    public boolean isIntegerOnly()
    {
        // Not needed on timeofday attribute restrictions.
        return false;
    }

    @Override
    public String getRegExp()
    {
        // Not needed on timeofday attribute restrictions.
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        final TimeOfDayAttributeRestrictions that = (TimeOfDayAttributeRestrictions) o;

        // Both bounds are compared null-safely, matching the fields used in hashCode.
        if ((m_MaxValue == null) ? (that.m_MaxValue != null) : (!m_MaxValue.equals(that.m_MaxValue)))
        {
            return false;
        }

        return (m_MinValue == null) ? that.m_MinValue == null : m_MinValue.equals(that.m_MinValue);
    }

    @Override
    public int hashCode()
    {
        return (31 * java.util.Objects.hashCode(m_MinValue)) + java.util.Objects.hashCode(m_MaxValue);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("TimeOfDayAttributeRestrictions ")
          .append("{")
          .append(" minValue = ").append(m_MinValue).append(',')
          .append(" maxValue = ").append(m_MaxValue)
          .append(" }");
        return sb.toString();
    }
}
