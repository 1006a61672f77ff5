/*
 * Holds the mapped configuration of one table: its columns, its primary column, its input and
 * output attribute mappings, its relationships and a counter for generated IDs. Columns enter
 * through addColumn, addPreservedColumn or addInvisibleColumn. Each of these validates the name,
 * builds a DataTableColumn with the formatter's ValueFormatter for its type and the next position
 * in allColumns, then registers it by name. addDataMappingAttribute sorts attributes into input or
 * output lists and sets hasInputFields, which together with the inferred flag decides isOutputOnly
 * and therefore whether getNextInferredID counts. buildRowKey joins the values of the primary
 * columns into the key used for a row.
 */
package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.dataset.parser.DataSourceFormatter;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>DataTable</code> represents a table as configured in the
 * Determinations Engine Batch Processor configuration mapping.
 *
 */
public class DataTable 
{
    /**
     * Summarises the table as entity(source), then the separate-output flag, columns, input
     * attributes, output attributes and relationships, with each list printed through its own
     * toString.
     */
    @Override
	public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(entity).append("(").append(source).append(")");
        buffer.append(" separateOutput=").append(separateOutputConfigured );
        buffer.append(" columns=").append(allColumns);
        buffer.append(" inputAttributes=").append(dataMappingAttributes);
        buffer.append(" outputAttributes=").append(outputDataMappingAttributes);
        buffer.append(" relationships=").append(dataMappingRelationships);
        
        return buffer.toString();
    }
    
	/**
	 * The formatter supplies a ValueFormatter for every column added later; inferred is fixed here
	 * and, with hasInputFields, decides isOutputOnly.
	 */
	public DataTable(String entity, 
                     String source, 
                     DataTableType type,
                     int index, 
                     DataSourceFormatter formatter,
                     boolean inferred)
	{
		this.entity = entity;
		this.source = source;
		this.type = type;
		this.index = index;
		this.dataSourceFormatter = formatter;
		isInferred = inferred;
	}
	
	public DataTableColumn addColumn(String name, 
                                     DataType type,
                                     boolean primary,
                                     boolean auto){
       // Validation runs before any state changes, so a blank or duplicate name throws
       // IllegalArgumentException and leaves the table untouched.
       validateColumnName(name);
		ValueFormatter columnParser = 
                dataSourceFormatter.getValueFormatter(type);

		// The new column's index is the current size of allColumns. With columns already at 0 and
		// 1, it gets 2, which matches its list position; compareTo orders columns by this value.
		DataTableColumn c = new DataTableColumn(name, type, 
                                                this, columnParser,
				allColumns.size(), primary, auto);
		// Goes into both lists, because existingColumns backs getExistingTableColumns and leaves
		// out columns added by addInvisibleColumn.
		existingColumns.add(c);
		allColumns.add(c);
        allColumnByName.put(name, c);
        
		// Each primary column replaces primaryColumn, so with several primary columns
		// getPrimaryColumn returns the last one added, while buildRowKey still uses all of them.
		if (primary) {
			setPrimaryColumn(c);
		}
		return c;
	}

	public void updateColumn(String name, DataType type)
	{
		// An unknown name is ignored. For a known column, the formatter is swapped to match the
		// new type so that parseValue parses values with it.
		DataTableColumn column = getColumnByName(name);
		if (column != null)
		{
			column.setColumnType(type);
			column.setValueFormatter(
					dataSourceFormatter.getValueFormatter(type));
		}
	}
	
    /**
     * This method is to be called when DataTableColumn is unmapped in JSON
     * configuration, but mapped in output data mapping or analysis mapping.
     * @param name Schema name for the column.
     */
    public DataTableColumn addPreservedColumn(String name){
       validateColumnName(name);
        ValueFormatter parser = 
                dataSourceFormatter.getValueFormatter(DataType.TEXT);

        // Preserved columns are always TEXT and are never primary or auto; unlike invisible ones,
        // they are also added to existingColumns.
        DataTableColumn c = new DataTableColumn(name, DataType.TEXT, 
                                                this, parser,
                allColumns.size(), false, false);
        existingColumns.add(c);
        allColumns.add(c);    
        allColumnByName.put(name, c);
        return c;
    }
    
    public DataTableColumn addInvisibleColumn(String name, 
                                     DataType type){
        // Invisible columns can be found by name and are scanned by buildRowKey, but they stay out
        // of existingColumns; they are never primary.
        validateColumnName(name);
        ValueFormatter columnParser = 
                dataSourceFormatter.getValueFormatter(type);

        DataTableColumn c = new DataTableColumn(name, type, 
                                                this, columnParser,
                allColumns.size(), false, false);
        
        allColumns.add(c);
        allColumnByName.put(name, c);
        return c;
    }
    
    /**
     * Uniqueness is checked against allColumnByName, which holds columns from all three add
     * methods, so a name cannot be reused across visible and invisible columns.
     */
    private void validateColumnName(String name) throws IllegalArgumentException{
        if(StringUtil.isBlank(name)){
            throw new IllegalArgumentException(
                    "Column name cannot be null or an empty String");
        }
        
        if(allColumnByName.containsKey(name)){
            throw new IllegalArgumentException(
                    "Column with name " + name 
                    + " already exists in table " 
                    + source);
        }
    }
	public boolean isInferred()
	{
		return isInferred;
	}
	
	public boolean isOutputOnly() {
		// True only for an inferred table to which no input mapping attribute has been added;
		// adding one later turns this to false.
		return isInferred && !hasInputFields;
	}
	
	public void setPrimaryColumn(DataTableColumn primaryColumn) {
		this.primaryColumn = primaryColumn;
	}
	
	public DataTableColumn getPrimaryColumn() {
		return primaryColumn;
	}
	
	public String getPrimaryColumnName() {
		// Unlike getPrimaryColumn, which may return null, this throws ConfigurationException
		// naming the source when no primary column is set.
		if (primaryColumn == null) {
			throw new ConfigurationException("No primary column defined for data table " + source);
		}
		return primaryColumn.getName();
	}
	
	public String getSource() {
		return source;
	}
	
    public long getNextInferredID() {
		// Output-only tables increment the counter and return it, so from 0 successive calls give
		// 1, 2, 3, and after setInferredID(10) the next call gives 11. Other tables always get 0
		// and their counter is left unchanged.
		if (isOutputOnly()) {
			inferredID++;
			return inferredID;
		}
        else {
        	return 0; 
        }
    }
    
	public long getInferredID() {
		return inferredID;
	}
	public void setInferredID(long id) {
		this.inferredID = id;
	}
	public void setInferredOffset(long offset) {
		inferredOffset = offset;
	}
	public long getInferredOffset() {
		return inferredOffset;
	}
    
	public void setOutputName(String outputName){
		// The flag only becomes true here and nothing resets it.
		separateOutputConfigured = true;
		this.outputName = outputName;
	}
	
	public boolean isSeparateOutputConfigured(){
		return separateOutputConfigured;
	}
	
	public String getOutputName(){
		return outputName;
	}
	
    public List<DataMappingAttribute> getDataMappingAttributes() {
		return dataMappingAttributes;
	}

	public List<DataMappingRelationship> getDataMappingRelationships() {
		return dataMappingRelationships;
	}

	public List<DataMappingAttribute> getOutputDataMappingAttributes(){
		return outputDataMappingAttributes;
	}
	
	public List<AnalysisMappingAttribute> getAnalysisMappingAttributes(){
		return analysisDataMappingAttributes;
	}
	
	/**
	 * Returns output attributes and the containment relationship mixed, in the order they were
	 * added, which is why the list holds Object.
	 */
	public List<Object> getOutputDataMapping(){
		return outputDataMapping;
	}

	public DataMappingRelationship getOutputDataMappingContainmentRelationship() {
		return outputDataMappingContainmentRelationship;
	}
	
	/**
	 * DataMappingAttribute handles both Input and Output fields,
	 * depending on whether it appears in inputDataMapping section
	 * or in outputDataMapping section in
	 * Batch Process JSON config file.
	 * @param columnName Column name for which corresponding
	 * Data Mapping Attribute is sought.
	 * @return DataMapping Attribute, or null if 
	 * not found.
	 */
    public DataMappingAttribute getDataMappingAttributeByColumnName(String columnName)
    {
        // The map is keyed by source column name and holds input and output attributes alike. A
        // later attribute on the same column replaces the earlier one here, while both stay in
        // their lists.
        return mappingAttrsByColumnName.get(columnName);
    }
    
    public void addDataMappingAttribute(DataMappingAttribute attr)
    {
        mappingAttrsByColumnName.put(attr.getSourceColumn().getName(), attr);
        if(attr.isOutput()){
        	outputDataMappingAttributes.add(attr);
        	outputDataMapping.add(attr);
        }
        else{
        	dataMappingAttributes.add(attr);
            hasInputFields = true;
        }
    }
	
    public void addAnalysisMappingAttribute(AnalysisMappingAttribute attr)
    {
    	this.analysisDataMappingAttributes.add(attr);
    }
    
	/**
	 * The field keeps only the latest relationship, but every call also appends r to
	 * outputDataMapping.
	 */
	public void setOutputDataMappingContainmentRelationship(DataMappingRelationship r) {
		this.outputDataMappingContainmentRelationship = r;
		outputDataMapping.add(r);
	}
	
	public void addDataMappingRelationship(DataMappingRelationship r)
	{
		dataMappingRelationships.add(r);
	}
	
	public List<DataTableColumn> getColumns() {
		return allColumns;
	}
	
	public DataTableColumn getColumnByName(String name)
	{
		return allColumnByName.get(name);
	}
	
	/**
	 * Rebuild row key by reading primary columns in a row.
	 * Implementation extensions may want to override this method
	 * to use precomputed primary column index vectors stored in
	 * Collection objects.
	 */
    public String buildRowKey(DataRow row)
    {
        // Walks allColumns in list order and joins the fields of primary columns with '_', so
        // primary columns id=5 and seq=2 give "5_2". A single primary column gives just its value,
        // and a table with no primary column gives an empty key.
        StringBuffer builder = new StringBuffer();
        boolean first = true;
        for (DataTableColumn col: allColumns)
        {
            if (col.isPrimary())
            {
                if (first) {
                    first = false;
                } else {
                    builder.append('_');
                }
                builder.append(row.getField(col.getName()));
            }
        }
        return builder.toString();
    }
	
	public int getTableIndex(){
		return index;
	}
	
	protected List<DataTableColumn> getExistingTableColumns(){
		return existingColumns;
	}

	public String getEntityName(){
		return entity;
	}
	
	public DataTableType getType(){
		return type;
	}
	
	/**
	 * These are package-visible and shared with the add methods: allColumns is in index order,
	 * existingColumns excludes invisible columns, and allColumnByName indexes allColumns by name.
	 */
	List<DataTableColumn> existingColumns = new ArrayList<DataTableColumn>();
	List<DataTableColumn> allColumns = new ArrayList<DataTableColumn>();
	Map<String, DataTableColumn> allColumnByName = new HashMap<String, DataTableColumn>();
	
	private final String entity;
	private final String source;
	private final DataTableType type;
	private DataTableColumn primaryColumn;
	private final int index;
	private final boolean isInferred;
	private boolean hasInputFields = false;
    
	private boolean separateOutputConfigured;
	private String outputName;

	private final List<DataMappingAttribute> dataMappingAttributes = 
			new ArrayList<DataMappingAttribute>();
	
	private final List<DataMappingAttribute> outputDataMappingAttributes = 
			new ArrayList<DataMappingAttribute>();
	
	private final List<AnalysisMappingAttribute> analysisDataMappingAttributes = 
			new ArrayList<AnalysisMappingAttribute>();
	
    private final Map<String, DataMappingAttribute> mappingAttrsByColumnName =
			new HashMap<String, DataMappingAttribute>();

	private final List<DataMappingRelationship> dataMappingRelationships = 
			new ArrayList<DataMappingRelationship>();
	
	private DataSourceFormatter dataSourceFormatter;

	private DataMappingRelationship outputDataMappingContainmentRelationship;

	private List<Object> outputDataMapping = new ArrayList<Object>();
	
	/**
	 * Counter advanced only by getNextInferredID for output-only tables; inferredOffset is stored
	 * and returned but not used in this class.
	 */
	private long inferredID = 0;
	private long inferredOffset = 0;
}
