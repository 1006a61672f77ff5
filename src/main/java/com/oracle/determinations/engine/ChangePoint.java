package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;
import java.io.Serializable;

/**
 * External representation of a change point in time. Each ChangePoint comprises a
 * date and a value, which may be {@code null}.
 */
public final class ChangePoint implements Serializable 
{
    
    private final YearMonthDay m_Date;
    
    private final Object m_Value;
    
    private static final long serialVersionUID = 8013304356694712753L;

    /**
     * Construct with a date and a value.
     * 
     * @param date The changepoint date
     * @param v The changepoint value, or null
     */
    public ChangePoint(YearMonthDay date, Object v)
    {
        // The date is never null after construction, so equals and hashCode dereference it without
        // checks; the value may be null.
        if (date == null)
            throw new NullPointerException("Change point date cannot be null");
        m_Date = date;
        m_Value = v;
    }

    /**
     * Retrieve the date
     * 
     * @return The change point date
     */
    public YearMonthDay getDate()
    {
        return m_Date;
    }
    
    /**
     * Retrieve the value.
     * 
     * @return The change point value or {@code null}
     */
    public Object getValue()
    {
        return m_Value;
    }

    /**
     * Convert to a human-readable string
     * 
     * @return The string
     */
    public String toString()
    {
        // A null value prints as "null", e.g. "null@2007-01-05".
        return new StringBuffer().append(m_Value).append('@').append(m_Date).toString();
    }

    /**
     * Equality
     * 
     * @param other The other object to consider
     * @return {@code true} if and only if other is an instance of ChangePoint and
     * both its date and its value are equal to this ChangePoint's date and value.
     */
    public boolean equals(Object other)
    {
        // Values compare null-safely: two null values are equal, while a null and a non-null value
        // are not.
        if (other instanceof ChangePoint)
        {
            ChangePoint b = (ChangePoint) other;
            if (m_Value == null)
            {
                if (b.m_Value != null) return false;
            }
            else
            {
                if (!m_Value.equals(b.m_Value)) return false;
            }
            return m_Date.equals(b.m_Date);
        }
        return false;
    }

    /**
     * Calculate the hash code.
     * 
     * @return The hash code.
     */
    public int hashCode()
    {
        // This agrees with equals, since equal dates and values give equal sums. A null value
        // counts as 0.
        return m_Date.hashCode() + (m_Value != null ? m_Value.hashCode() : 0);
    }
}
