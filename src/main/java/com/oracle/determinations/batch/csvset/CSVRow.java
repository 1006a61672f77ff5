/*
 * Pairs one row's field array with an optional identity object; the fields are final, but the
 * array is not.
 */
package com.oracle.determinations.batch.csvset;

public class CSVRow
{
    public final String[] data;
    public final Object identity;
    
    public CSVRow(String[] data, Object identity)
    {
        this.data = data;
        this.identity = identity; //can be null
    }
}
