package com.oracle.determinations.batch.dataset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-table cache of rows, each keyed by the table's row key.
 */
public class DataCache
{
    /**
     * Map between a source table and the data rows stored in that table, keyed by row key.
     */
    Map<DataTable, Map<String, DataRow>> data = new HashMap<DataTable, Map<String, DataRow>>();

    /**
     * The inner map for a table is created on first use. A row whose key is already cached
     * replaces the earlier row.
     */
    public void addRows( DataTable table, List<DataRow> rows)
    {
        //retrieve the map between row keys and table rows from the data cache
        Map<String, DataRow> cachedRows = data.get(table);
        //if the map doesn't yet exist
        if (cachedRows == null)
        {
            //create a new hash map to store the current table rows in
            cachedRows = new HashMap<String, DataRow>();
            //add the hash map containing the current table rows into the data cache
            data.put(table, cachedRows);
        }
        //iterate through all the rows that need to be added
        for (DataRow row: rows)
        {

            //get the values of the primary key by looking up the source identity
            //column (obtained from the table mapping) among the output (row) values
            String key = table.buildRowKey(row);
            //cache the row in the data table with the given key
            cachedRows.put(key, row);
        }//end iteration through rows
    }

    /**
     * Does a linear scan of the table's rows rather than using the row-key map. The key must not
     * be null. If several rows match, whichever the hash map yields first is returned.
     */
    public DataRow getRow( DataTable table, String field, Object key)
    {
        //retrieve the map containing the required rows
        Map<String, DataRow> cachedRows = data.get(table);
        //if the table doesn't exist: return a null row
        if (cachedRows == null)
            return null;
        //cycle through the cached rows
        for ( DataRow row: cachedRows.values())
        {
            //return the row whose value for the given field matches the key
            if ( key.equals( row.getField(field)))
                return row;
        }
        //no matching row found: return null
        return null;
    }
}
