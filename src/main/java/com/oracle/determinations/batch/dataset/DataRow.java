package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.util.sql.SQLUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single row of data coming from a data source.
 */
public class DataRow
{
    /**
     * Log object
     */
    private static final Logger LOGGER = LogManager.getLogger(DataRow.class);

    /**
     * Table data is coming from
     */
    private DataTable table;

    /**
     * Data values
     */
    private Object data[];

    /**
     * Row identity
     */
    private Object identity;

    /**
     * Error message triggered when values stored in the data row did not comply with the specifications
     */
    private String errorMessage = null;

    /**
     * Fills one slot per table column, in getColumns order, and leaves identity null.
     * Output-mapped columns stay null. A value that fails to parse does not throw: parsing stops,
     * the message is stored as the row's error, and later slots stay null.
     */
    public DataRow( DataTable table, ResultSet resultSet) throws SQLException
    {
        LOGGER.debug("Initialising new DataRow from ResultSet");
        //store the parameters
        this.table = table;

        // initialise data array
        data = new Object[table.getColumns().size()];
        // initialise counter
        int idx = 0;
        // wrap in a try / catch block
        try
        {
            // cycle through columns
            for (DataTableColumn col: table.getColumns())
            {
                // get mapping attribute
                DataMappingAttribute attr = table.getDataMappingAttributeByColumnName( col.getName());
                // if this is an output attribute
                if (attr != null && attr.isOutput())
                {
                    // set the value to null
                    data[idx] = null;
                }
                // otherwise (attribute not an output)
                else
                {
                    Object value;
                    // set the value to the value stored in the result set
                    value = SQLUtil.getObject(resultSet, col.getName());
                    // parseValue may throw ValueParserException, which ends the loop and is caught
                    // below.
                    data[idx] = col.parseValue(value);
                    if ( LOGGER.isDebugEnabled())
                    {
                        // log column value
                        StringBuffer buffer = new StringBuffer("Setting [");
                        // Logs the raw value from the ResultSet, not the parsed value stored in
                        // the slot.
                        buffer.append(table.getSource()).append('.').append(col.getName());
                        buffer.append("]. Col Index=").append(idx).append(", Value=").append(value);
                        LOGGER.debug(buffer.toString());
                    }
                }
                // increment counter
                idx++;
            }
        }
        // if a data source parsing exception is caught
        catch ( ValueParserException ex)
        {
            // display message in debug mode
            if ( LOGGER.isDebugEnabled())
            {
                // init buffer
                StringBuffer buffer = new StringBuffer("Value parser exception caught for row ");
                // add id value
                buffer.append(resultSet.getObject(table.getPrimaryColumnName()));
                // add table name
                buffer.append(" in table ").append(table.getSource());
                // add exception message
                buffer.append( ". Stored error message: ").append(ex.getMessage());
                // log message
                LOGGER.debug( buffer.toString());
            }
            // set error message
            errorMessage = ex.getMessage();
        }
    }

    /**
     * Builds a new DataRow from the provided values.
     */
    public DataRow( DataTable table, Object[] row, Object identity, String errorMessage)
    {
        // Keeps the given array reference as the row's data, with no copy, so later changes to
        // that array show through this row.
        this.table = table;
        data = row;
        this.identity = identity;
        this.errorMessage = errorMessage;
    }

    /**
     * Build a new data row with provided row of data. Apply value formatter when it is available.
     * @param table source table
     * @param row row values read from source (CSV file most likely)
     * @param identity row identity (most likely the unique id index of the table)
     */
    public DataRow( DataTable table, String row[], Object identity) throws ValueParserException
    {
        // store table
        this.table = table;
        // store identity
        this.identity = identity;
        // initialise row data
        data = new Object[table.getColumns().size()];
        // initialise column index
        int idx = 0;
        // wrap everything in a try / catch block
        try
        {
            // if the number of columns doesn't match
            if ((table.getExistingTableColumns().size()) != row.length)
            {
                // throw an exception
                throw new ValueParserException( "The number of columns of data, does not match the number of columns specified. Expected " + table.getExistingTableColumns().size() + " columns.");
            }
            // iterate through columns
            for (DataTableColumn col : table.getExistingTableColumns())
            {
                // get value formatter
                ValueFormatter parser = col.getValueFormatter();
                // get string value
                String stringValue = row[col.getIndex()];
                // parse value
                Object value = parser.parseStringValue( stringValue, table.getSource(), col.getName());
                // store parsed value
                data[col.getIndex()] = value;
                // if debug enabled
                if ( LOGGER.isDebugEnabled())
                {
                    // log column value
                    StringBuffer buffer = new StringBuffer("Setting [");
                    // "Col Index" here is the loop counter, but the value was stored at
                    // col.getIndex(). The two differ when existing columns are not the leading
                    // slots, and slots of columns outside getExistingTableColumns stay null.
                    buffer.append(table.getSource()).append('.').append(col.getName());
                    buffer.append("]. Col Index=").append(idx).append(", Value=").append(value);
                    LOGGER.debug(buffer.toString());
                }
                // increment column index
                idx++;
            }
        }
        // trap data source parser exception
        catch (ValueParserException ex)
        {
            // display message in debug mode
            if ( LOGGER.isDebugEnabled())
            {
                // init buffer
                StringBuffer buffer = new StringBuffer("Value parser exception caught for row ");
                // add id value
                int pkIdx = table.getPrimaryColumn().getIndex();
                buffer.append(pkIdx < row.length ? row[pkIdx] : null);
                // add table name
                buffer.append(" in table ").append(table.getSource());
                // add exception message
                buffer.append( ". Stored error message: ").append(ex.getMessage());
                // log message
                LOGGER.debug( buffer.toString());
            }
            // set error message
            errorMessage = ex.getMessage();
        }
        
    }

    /**
     * Build and returns the row key for this row.
     */
    public String buildRowKey()
    {
        //get the values of the primary key by looking up the source identity
        //column (obtained from the table mapping) among the output (row) values
        return table.buildRowKey(this);
    }

    /**
     * Get the table this row comes from
     */
    public DataTable getTable()
    {
        //return table reference
        return table;
    }

    /**
     * Get the row's identity value
     */
    public Object getIdentity()
    {
        //return identity field
        return identity;
    }

    /**
     * Get the data value for the named column
     */
    public Object getField( String name)
    {
        //retrieve column index for the given field
        int index = table.getColumnByName(name).getIndex();
        //return the value at the corresponding index
        return data[index];
    }

    /**
     * Get the data value for the field at the given column index
     */
    public Object getField( int index)
    {
        //return value
        return data[index];
    }

    /**
     * Return the value of the given column
     */
    public Object getField( DataTableColumn column)
    {
        //retrieve column index
        int index = column.getIndex();
        //return the value at the corresponding index
        return data[index];
    }

    /**
     * Returns true if this value holder has an error message triggered while it was parsed.
     */
    public boolean hasErrorMessage()
    {
        // A row is still built when parsing fails, so callers must check this before using its
        // values.
        return errorMessage != null;
    }

    /**
     * Returns the error message triggered while this value holder was parsed.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Sets an error message on the current row
     */
    public void setErrorMessage( String errorMessage)
    {
        // Passing null clears the error, so hasErrorMessage becomes false.
        this.errorMessage = errorMessage;
    }

    /**
     * Format is "DataRow (table=src)[v0, v1, ...]", with null slots printed as "null". The data
     * array is checked for null because the four-argument constructor accepts any array.
     */
    @Override
    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("DataRow (table=" + table.getSource() + ")[");
        if (data != null)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (i > 0)
                    b.append(", ");
                b.append(data[i]);
            }
        }
        b.append("]");
        return b.toString();
    }
}
