package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;

/**
 * The values along one axis of a chart (series, category or group). buildGroup turns a value
 * read from the statistics into its group (and may widen the range); first, hasNext and next
 * walk every group of the range in order, so that the chart has a row for each, data or not.
 */
public interface StatisticsRange
{
    void first();

    boolean hasNext();

    StatisticsGroup next();

    StatisticsGroup buildGroup(Object value);
}
