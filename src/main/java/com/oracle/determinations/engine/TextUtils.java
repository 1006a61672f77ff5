package com.oracle.determinations.engine;

import java.util.ArrayList;

/**
 * Class from which to obtain text processing functionality.
 *
 */
@SuppressWarnings({ "FinalClass" })
public final class TextUtils
{
    /**
     * Constructor - private so the class is not instantiable.
     */
    private TextUtils()
    {
     // Intentionally empty
    }

    public static String normalizeText(String value)
    {
        // Returns a distinct String object with the same characters. A null argument throws
        // NullPointerException.
        final String outputValue = new String(value);

        return outputValue;
    }

    public static TemporalValue normalizeTemporalText(TemporalValue tv)
    {
        //--- Build up a new temporal value with the text adjusted.

        // Handle the base value.
        Object baseValue = tv.getValue(0);
        // Null and Uncertain pass through unchanged. Any other non-String value throws
        // ClassCastException.
        if ((baseValue != null) && (baseValue != Uncertain.INSTANCE))
        {
            baseValue = TextUtils.normalizeText((String) baseValue);
        }

        // Add the changepoints
        final java.util.List<ChangePoint> changes = new ArrayList<ChangePoint>(tv.size() - 1);
        for (int idx = 1; idx < tv.size(); idx++)
        {
            Object changeValue = tv.getValue(idx);
            if ((changeValue != null) && (changeValue != Uncertain.INSTANCE))
            {
                changeValue = TextUtils.normalizeText((String) changeValue);
            }

            // The date of value index idx is kept. Values are not merged, so the change count is
            // unchanged.
            changes.add(new ChangePoint(tv.getDate(idx), changeValue));
        }

        // The list constructor is used, so numeric values would be stored as doubles.
        return new TemporalValue(baseValue, changes);
    }
}
