package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.util.ValueSerialization;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Coverage information for a particular expression value.
 */
public class ValueCoverage
{
    //
    // MEMBER DATA
    //

    /**
     * The value associated with this coverage info
     */
    private final Object m_Value;

    /**
     * The count of times this value has been seen
     */
    private int m_Count;


    //
    // CONSTRUCTION
    //

    /**
     * Construct for a particular value.
     * 
     * @param val the value
     */
    ValueCoverage(Object val)
    {
        m_Value = val;
    }


    //
    // SPECIFIC API
    //

    /**
     * Increment this coverage.
     */
    void increment()
    {
        // The count is an int and wraps to a negative value past Integer.MAX_VALUE.
        ++m_Count;
    }

    /**
     * Get the count of times that this value was hit.
     * 
     * @return the count
     */
    public int count()
    {
        return m_Count;
    }

    /**
     * Get the value for this coverage.
     * 
     * @return the value
     */
    public Object value()
    {
        return m_Value;
    }

    /**
     * Merge coverage info for the same value.
     * 
     * @param values the values to merge
     */
    public static ValueCoverage merge(ValueCoverage[] values)
    {
        if ( values.length == 0 )
            throw new IllegalArgumentException
                ("must supply at least one expression coverage to merge");

        // The value comes from the first entry only; the others are not compared. The loop starts
        // at 0 because merged begins with a zero count. For example, counts 2 and 3 merge to 5.
        ValueCoverage merged = new ValueCoverage(values[0].m_Value);
        for ( int i = 0 ; i < values.length ; ++i )
            merged.m_Count += values[i].m_Count;

        return merged;
    }

    void write(DataOutput output)
        throws IOException
    {
        // The order must match read: the value first, then the count.
        ValueSerialization.writeValue(output, m_Value);
        output.writeInt(m_Count);
    }

    static ValueCoverage read(DataInput input)
        throws IOException
    {
        Object val = ValueSerialization.readValue(input);
        ValueCoverage valCoverage = new ValueCoverage(val);
        valCoverage.m_Count = input.readInt();
        return valCoverage;
    }
}
