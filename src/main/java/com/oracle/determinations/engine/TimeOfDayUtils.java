package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.TimeOfDay;

import java.util.ArrayList;

/**
 * Class from which to obtain time of day processing functionality.
 *
 */
@SuppressWarnings({ "FinalClass" })
public final class TimeOfDayUtils
{
    /**
     * Constructor - private so the class is not instantiable.
     */
    private TimeOfDayUtils()
    {
     // Intentionally empty
    }

    public static TimeOfDay normalizeTimeOfDay(TimeOfDay tod)
    {
        // Returns the same instance unchanged.
        return tod;
    }

    public static TemporalValue normalizeTemporalTimeOfDay(TemporalValue tv)
    {
        //--- Build up a new temporal value with the time of day adjusted.

        // Handle the base value.
        Object baseValue = tv.getValue(0);
        // Null and Uncertain pass through unchanged. Any other non-TimeOfDay value throws
        // ClassCastException.
        if ((baseValue != null) && (baseValue != Uncertain.INSTANCE))
        {
            baseValue = TimeOfDayUtils.normalizeTimeOfDay((TimeOfDay) baseValue);
        }

        // Add the changepoints
        final java.util.List<ChangePoint> changes = new ArrayList<ChangePoint>(tv.size() - 1);
        for (int idx = 1; idx < tv.size(); idx++)
        {
            Object changeValue = tv.getValue(idx);
            if ((changeValue != null) && (changeValue != Uncertain.INSTANCE))
            {
                changeValue = TimeOfDayUtils.normalizeTimeOfDay((TimeOfDay) changeValue);
            }

            changes.add(new ChangePoint(tv.getDate(idx), changeValue));
        }

        // This always returns a TemporalValue, even when there are no changes.
        return new TemporalValue(baseValue, changes);
    }
}
