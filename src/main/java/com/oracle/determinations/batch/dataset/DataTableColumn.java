/*
 * Describes one column of a DataTable: its name, type, position, primary and auto flags, output
 * column name, and the ValueFormatter that converts raw source values. The column and its table
 * refer to each other. parseValue asks the owning table for the mapping attribute of this column
 * so that it can pass that attribute's enumeration to the formatter.
 */
package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;

/**
 * <code>DataTableColumn</code> represents a data column 
 * as configured in the Determinations Engine Batch Processor configuration 
 * mapping.
 *
 */
public class DataTableColumn implements Comparable
{
	@Override
	public String toString()
	{
        StringBuffer buffer = new StringBuffer();
        buffer.append(name).append("(").append(type).append(")");
		return buffer.toString();
	}
	
	public DataTableColumn(String name, 
			DataType type,
			DataTable table, 
			ValueFormatter formatter,
			int index, boolean isPrimary,boolean isAuto) {
		this.name = name;
		this.table = table;
		this.type = type;
		this.index = index;
		this.primary = isPrimary;
		this.auto = isAuto;
		this.formatter = formatter;
	}
	
	public DataTable getTable()
	{
		return table;
	}
	
	public String getName()
	{
		return name;
	}
	
	public DataType getColumnType()
	{
		return type;
	}
	
	public void setColumnType(DataType type)
	{
		this.type = type;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public boolean isPrimary()
	{
		return primary;
	}
	
	public boolean isAuto()
	{
		return auto;
	}
		
    public ValueFormatter getValueFormatter(){
    	return formatter;
    }
	
    public void setValueFormatter(ValueFormatter formatter)
    {
    	this.formatter = formatter;
    }
    
	@Override
	public int compareTo(Object other) {
		// Orders by index difference; for example, index 2 against index 5 gives -3. Passing
		// anything other than a DataTableColumn throws ClassCastException.
		return index - ((DataTableColumn) other).index;
	}

	/**
	 * A column may be marked primary if it is configured
	 * as part of primary key in the <code>inputDataMapping.dataSource</code>
	 * section.
	 */
	public void markPrimary() {
		primary = true;
	}
	
    public Object parseValue(Object value) throws ValueParserException
    {
        // Stays null when no formatter is set. The enumeration is null when the table has no
        // mapping attribute for this column name, and the formatter also receives the table source
        // and column name.
        Object result = null;
        
        DataMappingAttribute attr = table.getDataMappingAttributeByColumnName(name); 
        AttributeEnumeration enumeration = attr != null ? attr.getEnumeration() : null;
                
        if (formatter != null) {
            result = formatter.parseDatabaseValue(value, table.getSource(), name, enumeration);
        }
        return result;
    }

    
	public String getOutputColumnName() {
		// Null until setOutputColumnName is called.
		return outName;
	}
	
	public void setOutputColumnName(String outName) {
		this.outName = outName;
	}
	
	private final String name;
	private DataType type;
	private ValueFormatter formatter;
	private DataTable table;
	private int index;
	private boolean primary;
	private boolean auto;
	
	private String outName;
}
