/*
 * A range with no groups, so in any position of a StatisticsDomain it makes getDomain return no
 * rows.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;

/**
 * A range without groups.
 */
public class StatisticsEmptyRange implements StatisticsRange
{
    @Override
    public void first()
    {
    }

    @Override
    public boolean hasNext()
    {
        return false;
    }

    @Override
    public StatisticsGroup next()
    {
        // Throws because hasNext is always false, following the Iterator convention.
        throw new java.util.NoSuchElementException();
    }

    @Override
    public StatisticsGroup buildGroup(Object value)
    {
        // Any value is rejected, so every addDataRow call that needs a group from this range
        // throws.
        throw new IllegalArgumentException("An empty range has no group for " + value);
    }
}
