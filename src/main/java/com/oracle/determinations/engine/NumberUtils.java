package com.oracle.determinations.engine;


import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for number processing.
 */
public final class NumberUtils {

    private NumberUtils() {
        //not instantiable
    }

    /**
     * Converts a number to a Double, its canonical representation.
     * Very large numbers may lose accuracy in the conversion.
     */
    public static Double normalizeNumber(Number num) {
        // A Double is returned as the same instance.
        if (num instanceof Double) {
            return (Double) num;
        }
        // Above 2^53 precision is lost; for example, the long 9007199254740993 becomes
        // 9007199254740992.0.
        return new Double(num.doubleValue());
    }

    /**
     * Processes all numbers in a TemporalValue to bring them to canonical
     * representation, as per normalizeNumber().
     */
    public static TemporalValue normalizeTemporalNumber(TemporalValue tv) {
        // Index 0 is the base value. null and Uncertain.INSTANCE pass through unchanged, and every
        // other value must be a Number.
        Object baseValue = tv.getValue(0);
        if (baseValue != null && baseValue != Uncertain.INSTANCE) {
            baseValue = normalizeNumber((Number) baseValue);
        }
        // The size is assumed to be at least 1, since the base value always occupies index 0.
        List changes = new ArrayList(tv.size() - 1);
        for (int idx = 1; idx < tv.size(); idx++) {
            Object changeValue = tv.getValue(idx);
            if (changeValue != null && changeValue != Uncertain.INSTANCE) {
                changeValue = normalizeNumber((Number) changeValue);
            }
            changes.add(new ChangePoint(tv.getDate(idx),
                    changeValue));
        }
        return new TemporalValue(baseValue, changes);
    }
}
