/*
 * Immutable holder of one chart value and the groups that place it as series, category and group.
 * Each field is set once, in the constructor.
 */
package com.oracle.determinations.hub.model;

/**
 * One value of a chart, with its series, category and (optional) group.
 */
public class StatisticsDataRow
{
    /**
     * The constructor checks none of the groups for null and stores whatever it is given.
     */
    private final StatisticsGroup series;
    private final StatisticsGroup category;
    private final StatisticsGroup group;
    private final double value;

    public StatisticsDataRow(StatisticsGroup series, StatisticsGroup category, StatisticsGroup group, double value)
    {
        this.series = series;
        this.category = category;
        this.group = group;
        this.value = value;
    }

    public StatisticsGroup getSeries()
    {
        return series;
    }

    public StatisticsGroup getCategory()
    {
        return category;
    }

    public StatisticsGroup getGroup()
    {
        return group;
    }

    public double getValue()
    {
        return value;
    }
}
