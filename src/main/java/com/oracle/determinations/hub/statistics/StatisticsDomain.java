/*
 * Sums values for each combination of series, category and optional group, then lists every
 * combination of the ranges with its total. addDataRow turns each raw value into a group through
 * that range's buildGroup and keys the sum by the groups' sort values; getDomain walks the ranges
 * nested, series outermost, and looks each cell up by the same key.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsDataRow;
import com.oracle.determinations.hub.model.StatisticsGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a chart over its series, category (and optional group) ranges. Rows are added as
 * the statistics are read; getDomain gives one row for every combination of the ranges, with 0
 * where no row was added.
 */
public class StatisticsDomain
{
    private final StatisticsRange seriesRange;
    private final StatisticsRange categoryRange;
    private final StatisticsRange groupRange;
    /**
     * Keyed by a three-element list of sort values; List equality compares elements, so equal sort
     * values reach the same entry, and the third element is null when no group is used.
     */
    private final Map<List<Object>, Double> values = new HashMap<List<Object>, Double>();

    public StatisticsDomain(StatisticsRange seriesRange, StatisticsRange categoryRange)
    {
        this(seriesRange, categoryRange, null);
    }

    public StatisticsDomain(StatisticsRange seriesRange, StatisticsRange categoryRange, StatisticsRange groupRange)
    {
        this.seriesRange = seriesRange;
        this.categoryRange = categoryRange;
        this.groupRange = groupRange;
    }

    private static Object key(StatisticsGroup group)
    {
        return group == null ? null : group.getSortValue();
    }

    public void addDataRow(Object series, Object category, double value)
    {
        // Leaves the third key part null, which matches the cells getDomain builds when groupRange
        // is null.
        add(seriesRange.buildGroup(series), categoryRange.buildGroup(category), null, value);
    }

    public void addDataRow(Object series, Object category, Object group, double value)
    {
        // When groupRange is null the group argument is ignored and the row counts toward the cell
        // without a group.
        add(seriesRange.buildGroup(series), categoryRange.buildGroup(category),
            groupRange == null ? null : groupRange.buildGroup(group), value);
    }

    private void add(StatisticsGroup series, StatisticsGroup category, StatisticsGroup group, double value)
    {
        List<Object> k = Arrays.asList(key(series), key(category), key(group));
        Double old = values.get(k);
        // Rows for the same cell are summed: adding 2.0 and then 3.0 to one cell stores 5.0.
        values.put(k, old == null ? value : old + value);
    }

    public List<StatisticsDataRow> getDomain()
    {
        List<StatisticsDataRow> rows = new ArrayList<StatisticsDataRow>();
        // Each range is reset with first before its pass, because the inner ranges are walked
        // again for every outer group.
        seriesRange.first();
        while (seriesRange.hasNext())
        {
            StatisticsGroup series = seriesRange.next();
            categoryRange.first();
            while (categoryRange.hasNext())
            {
                StatisticsGroup category = categoryRange.next();
                if (groupRange == null)
                {
                    rows.add(row(series, category, null));
                }
                else
                {
                    groupRange.first();
                    while (groupRange.hasNext())
                        rows.add(row(series, category, groupRange.next()));
                }
            }
        }
        return rows;
    }

    private StatisticsDataRow row(StatisticsGroup series, StatisticsGroup category, StatisticsGroup group)
    {
        Double v = values.get(Arrays.asList(key(series), key(category), key(group)));
        // A cell to which no row was added comes out as 0.0.
        return new StatisticsDataRow(series, category, group, v == null ? 0.0 : v.doubleValue());
    }
}
