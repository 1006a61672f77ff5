/*
 * Converts between the engine's boolean forms: byte codes 0 to 4, display strings, and the objects
 * null, Boolean.TRUE, Boolean.FALSE and Uncertain.INSTANCE. Each code is used directly as an index
 * into the arrays, so the array order must follow the constants. TEMPORAL has a display string but
 * no object form. The normalize methods turn any Boolean into one of the two canonical constants,
 * which the identity (==) tests in this file depend on.
 */
package com.oracle.determinations.engine;


import java.util.ArrayList;
import java.util.List;

final class OPABooleanValue
{
    public static final byte UNKNOWN = 0;
    public static final byte TRUE = 1;
    public static final byte FALSE = 2;
    public static final byte UNCERTAIN = 3;
    public static final byte TEMPORAL = 4;

    private static final String[] stringValues =
        new String[] { "Unknown", "True", "False", "Uncertain", "Temporal" };
    /**
     * There are only four entries, with no temporal one; the index of each entry must equal its
     * code.
     */
    private static final Object[] objectValues =
        new Object[] { null, Boolean.TRUE, Boolean.FALSE, Uncertain.INSTANCE };

    private OPABooleanValue()
    {
        // No instances
    }

    static String toString(byte v)
    {
        // The range check comes before the array index, so a code such as 5 raises
        // IllegalArgumentException instead of an array bounds error.
        if (v < UNKNOWN || v > TEMPORAL)
            throw new IllegalArgumentException("Unrecognised boolean values: " + v);

        return stringValues[v];
    }
    
    static byte getFromBoolean(Boolean value) {
    	if (value == null) {
    		return UNKNOWN;
    	} else {
        	if (value) {
        		return TRUE;
        	} else { 
        		return FALSE;
        	}
    	}
    }
    
    static byte getFromBoolean(boolean value) {
    	if (value) {
    		return TRUE;
    	} else {
    		return FALSE;
    	}
    }

    static Object getObjectFromByteValue(byte value)
    {
        // The upper bound is UNCERTAIN rather than TEMPORAL because objectValues holds only four
        // entries.
        if (value < UNKNOWN || value > UNCERTAIN)
            throw new IllegalArgumentException("Unrecognised boolean values: " + value);

        return objectValues[value];
    }

    static byte getByteValueFromObject(Object value)
    {
        byte result;

        if (value == null)
            result=UNKNOWN;
        else if (value == Uncertain.INSTANCE)
            result=UNCERTAIN;
        else if (value == Boolean.TRUE)
            result=TRUE;
        else if (value == Boolean.FALSE)
            result=FALSE;
        else if (value instanceof Boolean)
            result=((Boolean)value).booleanValue() ? TRUE : FALSE;
        else
            throw new IllegalArgumentException("Cannot translate object of type "+value.getClass()+" to a boolean");

        return result;
    }

    // This method will convert all Boolean type values to one of the
    // canonical ones (Boolean.TRUE or Boolean.FALSE); unknown and
    // uncertain values are returned unchanged.

    static Object normalizeBoolean(Object value)
    {
        if (value != null &&
            value != Uncertain.INSTANCE)
        {
            if (value == Boolean.TRUE ||
                value == Boolean.FALSE)
                return value;

            if (value instanceof Boolean)
                return ((Boolean)value).booleanValue() ? Boolean.TRUE : Boolean.FALSE;

            throw new IllegalArgumentException("Cannot translate object of type "+value.getClass()+" to a boolean");
        }

        return value;
    }

    static TemporalValue normalizeTemporalBoolean(TemporalValue tv)
    {
        // Index 0 holds the value before the first change; change points run from index 1 up to
        // size()-1.
        Object baseValue = tv.getValue(0);

        if (baseValue != null &&
            baseValue != Uncertain.INSTANCE)
            baseValue=normalizeBoolean(baseValue);

        List changes = new ArrayList(tv.size()-1);

        for (int idx=1; idx<tv.size(); idx++)
        {
            Object changeValue = tv.getValue(idx);

            if (changeValue != null &&
                changeValue != Uncertain.INSTANCE)
                changeValue=normalizeBoolean(changeValue);

            // Each change keeps its date and gets its value normalized, so a temporal boolean
            // holds only canonical Boolean objects.
            changes.add(new ChangePoint(tv.getDate(idx), changeValue));
        }

        return new TemporalValue(baseValue, changes);
    }

}
