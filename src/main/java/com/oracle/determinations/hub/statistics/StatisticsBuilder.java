/*
 * Provides the shared base for chart-data builders: each subclass gets a StatisticsContext and
 * implements buildChartData, while this class supplies the chart settings and helper routines. The
 * getters read the StatisticsChart and DeploymentFinder held by the context. The date helpers turn
 * either the chart's explicit from/to dates or its limit option into a start/end extent, then into
 * a StatisticsDateRange that steps by the Calendar field matching a group option.
 * getDeploymentVersionSeries turns JSON series selections into series objects, and falls back to
 * the chart's own deployment when none resolve.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.util.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for individual raw statistics data type components.
 */
public abstract class StatisticsBuilder
{
    // -----------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------
    public static final String RANGE_NAME_SERIES = "series";
    public static final String RANGE_NAME_CATEGORY = "category";
    public static final String RANGE_NAME_GROUP = "group";
    public static final String RANGE_NAME_LIMIT = "limit";
    
    /**
     * Gives the date grouping that suits each relative limit: 24, 48 or 72 hours group by hour, 7,
     * 14 or 30 days by day, and 1 or 2 years by month.
     */
    private static final Map<Option, Option> DATE_GROUP_OPTION_BY_LIMIT = new HashMap<Option, Option>();
    
    static {
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_24_HOURS    , Option.GROUP_BY_HOUR );
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_48_HOURS    , Option.GROUP_BY_HOUR );
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_72_HOURS    , Option.GROUP_BY_HOUR );
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_07_DAYS     , Option.GROUP_BY_DAY  );
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_14_DAYS     , Option.GROUP_BY_DAY  );
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_30_DAYS     , Option.GROUP_BY_DAY  );
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_1_YEARS     , Option.GROUP_BY_MONTH);
        DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_2_YEARS     , Option.GROUP_BY_MONTH);
    }

    
    // -----------------------------------------------------------------------------
    // Class variables
    // -----------------------------------------------------------------------------
    private final StatisticsContext context  ;

    /**
     * The context is kept for the builder's life; every getter below reads through it, so a chart
     * change is seen on the next call.
     */
    public StatisticsBuilder(StatisticsContext context)
    {
        this.context = context;
    }
    
    public StatisticsChart getChart()
    {
        return context.getStatisticsChart();
    }
    
    public DeploymentFinder getDeploymentFinder()
    {
        return context.getDeploymentFinder();
    }
    
    public OptionValue getSeries()
    {
        return getChart().getSeries();
    }

    public Option getLimit()
    {
        return getChart().getLimit();
    }

    public Option getGroup()
    {
        return getChart().getGroup();
    }
    
    /**
     * Looks the chart's limit up in the map above, so LIMIT_TO_LAST_14_DAYS gives GROUP_BY_DAY; a
     * null limit or one not in the map gives null.
     */
    public Option getDateGroupFromLimit()
    {
        return DATE_GROUP_OPTION_BY_LIMIT.get(getLimit());
    }

    public Set<Option> getInclusions()
    {
        return getChart().getInclusions();
    }

    public Integer getDeploymentId()
    {
        return getChart().getDeploymentId();
    }
    
    /**
     * GROUP_BY_DAY maps to Calendar.DAY_OF_MONTH, and each of the six group-by options has its own
     * field. Any other option, null included, throws IllegalArgumentException, so only those six
     * are valid here.
     */
    protected static int getCalendarFieldFromGroup(Option group)
    {
        if (group == Option.GROUP_BY_YEAR)
            return Calendar.YEAR;
        else if (group == Option.GROUP_BY_MONTH)
            return Calendar.MONTH;
        else if (group == Option.GROUP_BY_DAY)
            return Calendar.DAY_OF_MONTH;
        else if (group == Option.GROUP_BY_HOUR)
            return Calendar.HOUR_OF_DAY;
        else if (group == Option.GROUP_BY_MINUTE)
            return Calendar.MINUTE;
        else if (group == Option.GROUP_BY_SECOND)
            return Calendar.SECOND;
        else
            throw new IllegalArgumentException("Unsupported group option for determining calendar field: " + group);
    }
    
    /**
     * Null passes through as null, and a non-Number throws. A number is widened to long and
     * decoded by DateUtil together with the field. A checked ParseException is rethrown as an
     * unchecked IllegalArgumentException with the cause kept.
     */
    protected static Date parseDateFromNumber(final Object value, final int calendarField)
    {
        if (value == null)
            return null;
        else if (! (value instanceof Number) )
            throw new IllegalArgumentException("Cannot parse date from non-numeric value");
        
        try
        {
            return DateUtil.parseFromTruncatedLong(((Number) value).longValue(), calendarField);
        }
        catch (final ParseException ex)
        {
            throw new IllegalArgumentException("Cannot parse date from number and calendar field combination", ex);
        }
    }
    
    /**
     * Uses a Calendar in the default time zone and locale, and returns the Date produced from it
     * with the time of day replaced.
     */
    private static Date setTime(Date target, final int hours, final int minutes, final int seconds, final int millis)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(target);
        cal.set(Calendar.HOUR_OF_DAY  , hours  );
        cal.set(Calendar.MINUTE       , minutes);
        cal.set(Calendar.SECOND       , seconds);
        cal.set(Calendar.MILLISECOND  , millis );
        return cal.getTime();
    }
    
    /**
     * An explicit range is widened to whole days, from 00:00:00.000 on the first day to
     * 23:59:59.999 on the last, so the end day is fully included. Otherwise the span comes from
     * StatisticsChart for the limit, measured back from the current time.
     */
    public Date[] getDateExtent()
    {
        Date rangeFrom = getChart().getRangeFrom();
        Date rangeTo = getChart().getRangeTo();
        
        // Both bounds must be set; a range with only one end is ignored in favour of the limit.
        if (rangeFrom != null && rangeTo != null)
            return new Date[]{
                setTime(rangeFrom, 0, 0, 0, 0),
                setTime(rangeTo, 23, 59, 59, 999)
            };
        else
            return StatisticsChart.getDateAndTimeRange(getLimit(), new Date());
    }
    
    /**
     * The group must be one getCalendarFieldFromGroup accepts, or an IllegalArgumentException
     * results. Each call builds a new range, with the cursor already at the extent's start.
     */
    public StatisticsDateRange getDateRange(final String name, final Option group)
    {
        final Date[] extent = getDateExtent();
        return new StatisticsDateRange(name, getCalendarFieldFromGroup(group), extent[0], extent[1]);
    }
    
    /**
     * Entries for which the series factory returns null are skipped, so the result keeps the order
     * of the JSON input less those entries.
     */
    protected List<DeploymentVersionStatisticsSeries> getDeploymentVersionSeries(List<JSONObject> jsonSeriesList)
            throws HubRuntimeException
    {
        final DeploymentFinder deploymentFinder = getDeploymentFinder();
        List<DeploymentVersionStatisticsSeries> result = new ArrayList<DeploymentVersionStatisticsSeries>();
        
        for (JSONObject jsonSeries : jsonSeriesList)
        {
            DeploymentVersionStatisticsSeries series =
                    DeploymentVersionStatisticsSeries.getDeploymentVersionStatisticsSeries(
                            deploymentFinder,
                            jsonSeries);
            
            if (series != null)
                result.add(series);
        }
        
        // The deployment is looked up by the chart's id and its name used for an ACTIVE dynamic
        // series. If that series is null too, the returned list is empty.
        if (result.isEmpty())
        {
            // No particular selection made -- use graph deployment as proxy for selection
            final Deployment defaultDeployment = deploymentFinder.findDeploymentById(getDeploymentId());
            final DeploymentVersionStatisticsSeries series =
                    DeploymentVersionStatisticsSeries.getDynamicDeploymentVersionStatisticsSeries(deploymentFinder, defaultDeployment.getName(), DynamicDeploymentVersionStatisticsSeries.State.ACTIVE);
            
            if (series != null)
                result.add(series);
        }
        
        return result;
    }
    
    /**
     * Called after construction; implementations read their settings through the getters above.
     */
    public abstract StatisticsData buildChartData()
        throws HubRuntimeException;
}
