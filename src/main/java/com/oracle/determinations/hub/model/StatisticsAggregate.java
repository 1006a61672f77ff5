/*
 * Immutable result row of a statistics aggregation: a series id, category and group keys of any
 * type, and a count, average and percentage, any of which may be null.
 */
package com.oracle.determinations.hub.model;

public class StatisticsAggregate
{
    private final Integer  seriesId;
    /**
     * Category and group are typed Object, so toString prints them through their own toString.
     */
    private final Object   category;
    private final Object   group;
    private final Long     count;
    private final Double   average;
    private final Double   percentage;
    
    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  PUBLIC METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    public StatisticsAggregate(Integer  seriesId, Object category, Object group,
                               Long     count,    Double  average, Double      percentage)
    {
        this.seriesId   = seriesId;
        this.category   = category;
        this.group      = group;
        this.count      = count;
        this.average    = average;
        this.percentage = percentage;
    }

    public Integer getSeriesId()
    {
        return seriesId;
    }

    public Object getCategory()
    {
        return category;
    }

    public Object getGroup()
    {
        return group;
    }

    public Long getCount()
    {
        return count;
    }

    public Double getAverage()
    {
        return average;
    }

    public Double getPercentage()
    {
        return percentage;
    }
    
    @Override
    public String toString()
    {
        // Prints the measures before the category and group, not in field order.
        StringBuilder   b = new StringBuilder();
        
        b.append("seriesId:").append(seriesId)
         .append(", count:").append(count)
         .append(", average:").append(average)
         .append(", percentage:").append(percentage)
         .append(", category:").append(category)
         .append(", group:").append(group);
        return b.toString();
    }
    
    
}
