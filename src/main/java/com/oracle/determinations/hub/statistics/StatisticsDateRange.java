package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;
import com.oracle.determinations.hub.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines a range of dates by which to group statistics data during processing.
 */
public class StatisticsDateRange implements StatisticsRange
{
    // -----------------------------------------------------------------------------
    // Class attributes
    // -----------------------------------------------------------------------------
    private static final Logger LOGGER = LogManager.getLogger(StatisticsDateRange.class);

    // -----------------------------------------------------------------------------
    // Class variables
    // -----------------------------------------------------------------------------
    private final String           name;
    private final Date             startDate;
    private final Date             endDate;
    private final int              intervalField;
    /**
     * The calendar is the iteration cursor, in the default time zone. Because it is mutable state,
     * one instance supports only one iteration at a time.
     */
    private final Calendar         calendar = Calendar.getInstance();
    
    /**
     * Creates a new StatisticsDateRange object.
     *
     * @param      name identifies the range by name.
     * @param      intervalField identifies the date interval used for ranging.
     * @param      startDate specifies the first date of the range.
     * @param      endDate specifies the last date of the range.
     */
    public StatisticsDateRange(final String name, final int intervalField, final Date startDate, final Date endDate)
    {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.intervalField = intervalField;
        // Positions the cursor so the range can be iterated without an explicit first() call.
        first();
    }

    @Override
    public void first()
    {
        calendar.setTime(startDate);
    }

    @Override
    public boolean hasNext()
    {
        // The end date is inclusive. After the first step the cursor is truncated, so with start
        // 10:25, end 12:10 and HOUR_OF_DAY, the cursor takes 10:25, 11:00 and 12:00.
        return (calendar.getTimeInMillis() <= endDate.getTime());
    }

    /**
     * Returns the startDate.
     *
     * @return    Date object.
     */
    public Date getStartDate()
    {
        return startDate;
    }

    /**
     * Returns the endDate.
     *
     * @return    Date object.
     */
    public Date getEndDate()
    {
        return endDate;
    }

    /**
     * Generates the displayable value for a date in the range based on the interval field.
     *
     * @param      value identifies the date for which to generate a displayable value.
     * @return     String object.
     */
    private String generateDisplayValue(final Date value)
    {
        return DateUtil.formatAsTruncatedString(value, intervalField);
    }

    /**
     * Builds a group definition for a date value in this range.
     *
     * @param      date specifies a date in the range for which to build a group definition.
     * @return     StatisticsGroup object.
     */
    private StatisticsGroup buildGroupFromDate(final Date date)
    {
        final String displayValue = generateDisplayValue(date);
        
        return new StatisticsGroup(name, StatisticsGroupType.DATE, date, displayValue, displayValue);
    }

    @Override
    public StatisticsGroup buildGroup(Object value)
    {
        // Null also fails this check and is rejected.
        if (! (value instanceof Date))
            throw new IllegalArgumentException("Value '" + value + "' is not a date.");

        return buildGroupFromDate((Date) value);
    }

    @Override
    public StatisticsGroup next()
    {
        Date next = null;
        
        try
        {
            // The returned group is truncated, and the cursor is moved to the truncated time for
            // later steps.
            next = DateUtil.truncate(calendar.getTime(), intervalField);
            calendar.setTime(next);
        }
        catch (final Exception ex)
        {   // Fall back to the untruncated time
            LOGGER.warn("Ignoring unexpected exception occurred while truncating dates for next value.");
            
            next = calendar.getTime();
        }
                
        // The cursor advances after the current step is captured, so the first call returns the
        // start itself.
        calendar.add(intervalField, 1);
        
        return buildGroupFromDate(next);
    }
}
