package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

/**
 * This object defines a range of statistics groups of a specific group type.
 */
public class StatisticsLongRange implements StatisticsRange
{
    // -----------------------------------------------------------------------------
    // Member variables
    // -----------------------------------------------------------------------------
    private final String name;
    /**
     * Stays null until first() runs after at least one buildGroup call. Until then, hasNext() is
     * false.
     */
    private Long current = null;
    
    private Long calculatedMinimum = null;
    private Long calculatedMaximum = null;
    // -----------------------------------------------------------------------------
    
    /**
     * Creates a new <code>StatisticsLongRange</code> object.
     *
     * @param      name identifies the group range.
     */
    public StatisticsLongRange(final String name)
    {
        this.name = name;
    }

    @Override
    public void first()
    {
        // The bounds only grow through buildGroup, so call this after all values are added.
        this.current = calculatedMinimum;
    }

    @Override
    public boolean hasNext()
    {
        if (this.current == null)
            return false;
        else
            return (this.current <= this.calculatedMaximum);
    }

    @Override
    public StatisticsGroup buildGroup(final Object value)
    {
        if (! (value instanceof Number))
            throw new IllegalArgumentException("Value is not a number: " + value);
        
        // Fractional numbers are truncated, for example 2.7 becomes 2.
        final Long longValue = ((Number) value).longValue();
        
        // The bounds start from 0, so 0 is always inside the range. Values 3 and 7 give a minimum
        // of 0 and a maximum of 8. Negative values set the minimum directly, for example -4 gives
        // -4.
        calculatedMinimum = Math.min(
                calculatedMinimum == null ? 0 : calculatedMinimum,
                longValue > 0 ? (longValue - 1) : longValue);
        calculatedMaximum = Math.max(
                calculatedMaximum == null ? 0 : calculatedMaximum,
                longValue + 1);
        
        return buildGroupFromNumber(longValue);
    }
    
    /**
     * Builds a group definition for a long value in this range.
     *
     * @param      value specifies a long in the range for which to build a group definition.
     * @return     StatisticsGroup object.
     */
    private StatisticsGroup buildGroupFromNumber(final Long value)
    {
        final Long longValue = value.longValue();
        final String stringValue = value.toString();
        
        return new StatisticsGroup(name, StatisticsGroupType.LONG, longValue, stringValue, stringValue);
    }

    @Override
    public StatisticsGroup next()
    {
        final Long current = this.current;
        // Call only when hasNext() is true. With current null, the unboxing throws a
        // NullPointerException.
        this.current = (this.current + 1);
        
        return buildGroupFromNumber(current);
    }
}
