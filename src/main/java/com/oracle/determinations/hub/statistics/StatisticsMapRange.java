/*
 * Builds chart groups from paired arrays of values and labels, walked in array order, and matches
 * a raw value to a group by equality or by whole-number value.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

/**
 * A fixed list of values, each shown with its label (values and labels are paired by index).
 */
public class StatisticsMapRange implements StatisticsRange
{
    private final String name;
    private final StatisticsGroupType type;
    private final Object[] values;
    private final Object[] labels;
    private int index;

    public StatisticsMapRange(String name, StatisticsGroupType type, Object[] values, Object[] labels)
    {
        // Checked up front because group reads values[i] and labels[i] together.
        if (values.length != labels.length)
            throw new IllegalArgumentException("Values and labels must be paired");
        this.name = name;
        this.type = type;
        this.values = values;
        this.labels = labels;
    }

    @Override
    public void first()
    {
        index = 0;
    }

    @Override
    public boolean hasNext()
    {
        return index < values.length;
    }

    @Override
    public StatisticsGroup next()
    {
        return group(index++);
    }

    private StatisticsGroup group(int i)
    {
        // The array index is the sort value, so groups keep the order of the given arrays.
        return new StatisticsGroup(name, type, values[i], labels[i], Integer.valueOf(i));
    }

    @Override
    public StatisticsGroup buildGroup(Object value)
    {
        // The first matching index wins if a value appears more than once.
        for (int i = 0; i < values.length; i++)
        {
            // A null entry matches only null; otherwise equals is tried first, then a match on
            // longValue for two Numbers, so Integer 3 matches Long 3, and 3.7 matches 3 because
            // longValue drops the fraction.
            if (values[i] == null ? value == null : values[i].equals(value)
                    || (values[i] instanceof Number && value instanceof Number
                        && ((Number) values[i]).longValue() == ((Number) value).longValue()))
                return group(i);
        }
        throw new IllegalArgumentException("Value " + value + " is not in the range " + name);
    }
}
