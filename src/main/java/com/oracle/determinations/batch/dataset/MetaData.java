package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.dataset.parser.DataSourceFormatter;
import com.oracle.determinations.batch.exceptions.MetaDataException;
import com.oracle.determinations.batch.exceptions.UnsupportedDataTypeException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MetaData describes a set of {@link DataTable}s and how they map to rulebase entities.
 * 
 */
public class MetaData {

	/** Logger to use for this class. */
	private static final Logger LOGGER = LogManager.getLogger(MetaData.class);
	/**
	 * If no global table is defined, use this as the default name
	 */
	public static final String DEFAULT_BASE_TABLE_NAME = "global";
	/** List of tables in this set. */
	private List<DataTable> tables;
	/**
	 * Both indexes are filled only by createDataTable. Two tables with the same entity name but
	 * different sources both stay in the source index. In the entity index, the later one replaces
	 * the earlier.
	 */
	private Map<String, DataTable> tableBySourceName;
	private Map<String, DataTable> tableByEntityName;
	/** Name of the base table. */
	private String baseTableName;
	/**
	 * Passed unchanged to every table this instance creates, including tables in an output clone.
	 */
	private DataSourceFormatter globalFormatter;

	/**
	 * Creates empty meta-data.
	 * 
	 * @param globalFormatter the formatter passed to every data table created
	 */
	public MetaData(DataSourceFormatter globalFormatter) {
		this.tables = new ArrayList<DataTable>();
		this.tableBySourceName = new HashMap<String, DataTable>();
		this.tableByEntityName = new HashMap<String, DataTable>();
		this.globalFormatter = globalFormatter;
	}

	// for debugging purposes
	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("sourceTableName=").append(this.baseTableName).append(", ");
		buffer.append("tables=").append(this.tables);

		return buffer.toString();
	}

	/**
	 * sets up a data field in the data table with the name of the passed attribute and links it together in the meta-data
	 * structure
	 * 
	 * @param table
	 * @param rbattr - the related attribute as defined in the Oracle BRE
	 * @param sourceField - the field in the data mapping to map to the attribute
	 * @param sourceTableName - the source table name within which this source field should be found
	 * @param targetEntityName - the document name to which this attribute is found within the BRE
	 * @param isOutput - indicates that the attribute is assessed during the determinations analysis and should be written out
	 *            as a field into the output markup (storyboard or csv)
	 * @param analysisLabel - the analysis label of the attribute
	 * @param csvOutputFieldColumn - the field name used within the CSV output file when the output field has a predefined header
	 *            label.
	 * @throws UnsupportedDataTypeException when the data type of the attribute is not supported for columns in the database
	 */
	protected void buildMetadataForAttribute(DataTable table, Attribute rbattr, String sourceField,
			String sourceTableName, String targetEntityName, boolean isOutput, String analysisLabel, String csvOutputFieldColumn)
			throws UnsupportedDataTypeException {
		// Either a source field or an analysis label is enough. With both, the attribute gets a
		// source column mapping and an analysis mapping.
		if (StringUtil.isBlank(sourceField) && StringUtil.isBlank(analysisLabel)) {
			LOGGER.warn("Cannot build meta-data for attribute '" + rbattr.getName()
					+ "'. No source field or analysis label has been provided");
			return; // skip to next
		}

		if (!StringUtil.isBlank(sourceField)) {
			// extract the data type for this column based on the attribute's data type on the Determinations
			// rulebase
			DataType type = DataType.getDataType(rbattr);
			DataTableColumn sourceColumn = table.addColumn(sourceField, type, false, false);
			// A blank CSV output name leaves the column's default output name in place.
			if (csvOutputFieldColumn != null && !StringUtil.isBlank(csvOutputFieldColumn))
				sourceColumn.setOutputColumnName(csvOutputFieldColumn);

			// build a data mapping attribute using the source column and other data
			DataMappingAttribute attr = new DataMappingAttribute(this, sourceField, sourceColumn, rbattr.getName(), // attr
					// name
					// for
					// entity
					sourceTableName, targetEntityName, rbattr.getEnumeration(), isOutput);
			table.addDataMappingAttribute(attr);
		}

		if (!StringUtil.isBlank(analysisLabel)) {
			AnalysisMappingAttribute analysisAttribute = new AnalysisMappingAttribute(rbattr.getName(), analysisLabel);
			table.addAnalysisMappingAttribute(analysisAttribute);
		}
	}

	/**
	 * Adds a column with the passed name to the data table unless one already exists; an existing column requested as
	 * primary is marked as the table's primary column.
	 * 
	 * @param table data table to which the column will be added
	 * @param columnName name of the new column
	 * @param attrType type of the new column
	 * @param isPrimary indicates whether or not the column should form part of a primary key
	 * @param isAuto indicates whether or not the column should be auto-incrementing
	 * @return the new or existing column, or null if the table is null
	 */
	protected DataTableColumn createColumnInDataTable(DataTable table, String columnName, DataType attrType,
			boolean isPrimary, boolean isAuto) {
		DataTableColumn col = null;
		// A null table yields null and changes nothing.
		if (table != null) {			
			col = table.getColumnByName(columnName);
			if (col == null) {
				col = table.addColumn(columnName, attrType, isPrimary, isAuto);
			} else if (isPrimary) {
				table.setPrimaryColumn(col);
				col.markPrimary();
			}
		}

		return col;
	}

	/**
	 * creates a new data table unless one already exists. The entity and table names are the same.
	 * 
	 * @param tableName - the name of the table, also used as the entity name
	 * @return the new table being created if one did not already exist or null if it did already exist
	 */
	protected DataTable createDataTable(String tableName, boolean inferred) {
		return createDataTable(tableName, tableName, DataTableType.TABLE, inferred);
	}

	/**
	 * creates a new data table for the passed entityName unless one already exists. The entity and table names can be
	 * different.
	 * 
	 * @param entityName - the name of the entity in the Oracle BRE to which the data table will relate
	 * @param sourceName - the name of the table upon which the related data table is saved
	 * @param tableType - the type of the data table
	 * @return the new table being created if one did not already exist or null if it did already exist
	 */
	protected DataTable createDataTable(String entityName, String sourceName, DataTableType tableType,
			boolean inferred) {
		DataTable table = null;
		// A duplicate source name returns null and leaves the existing table and both indexes
		// untouched. The index passed is the creation position, starting at 0: the third table
		// created gets 2.
		if (getTableBySource(sourceName) == null) {
			table = new DataTable(entityName, sourceName, tableType, tables.size(), globalFormatter, inferred);
			tableBySourceName.put(sourceName, table);
			tableByEntityName.put(entityName, table);
			tables.add(table);
		}

		return table;
	}

	/**
	 * resolves the base table, i.e. the one that represents the base document. If a configured table name is not
	 * provided, use the only table if there is just one, otherwise search for a table associated with the "global" entity
	 * name, then for a table that is called "global" itself. If none can be found, fail.
	 * 
	 * @param configuredName configured table name ( may be blank )
	 * @throws MetaDataException if the configured table name doesn't match any table in the input data set or no table can be
	 *             found
	 */
	public void resolveBaseTable(String configuredName) throws MetaDataException {
		LOGGER.debug("Resolving meta-data base table.");
		String resolvedTableName = null;

		// The resolution order matters. Suppose sources are "people" and "global" and "people"
		// maps entity "global". Then "people" wins, because entity mapping is checked before the
		// source name.
		Set<String> recognisedNames = tableBySourceName.keySet();
		if (!StringUtil.isBlank(configuredName)) {
			// configured name provided, validate it
			if (!recognisedNames.contains(configuredName)) {
				throw new MetaDataException("Base table name '" + configuredName
						+ "' specified in the configuration does not match a table in the input data set.");
			}
			resolvedTableName = configuredName;
			LOGGER.debug("Base table set to configured name: " + configuredName);

		} else {
			// search and set the table name based on other parameters
			if (recognisedNames.size() == 1) {
				// With exactly one table, that table wins whatever it is called.
				resolvedTableName = recognisedNames.iterator().next();
				LOGGER.debug("Base table set to single table name: " + resolvedTableName);

			} else if (tableByEntityName.containsKey(DEFAULT_BASE_TABLE_NAME)) {
				resolvedTableName = tableByEntityName.get(DEFAULT_BASE_TABLE_NAME).getSource();
				LOGGER.debug("Base table set to global-mapped table: " + resolvedTableName);

			} else if (recognisedNames.contains(DEFAULT_BASE_TABLE_NAME)) {
				resolvedTableName = DEFAULT_BASE_TABLE_NAME;
				LOGGER.debug("Base table set to default base name.");

			} else {
				throw new MetaDataException(
						"A base table has not been specified in the configuration and cannot be inferred from the input data set. Please check the configuration.");
			}
		}

		this.baseTableName = resolvedTableName;
	}

	/**
	 * Returns a table by source name.
	 * 
	 * @param name the table name
	 * @return the DataTable, null if not found
	 */
	public DataTable getTableBySource(String name) {
		return this.tableBySourceName.get(name);
	}

	/**
	 * Returns a table by entity name.
	 * 
	 * @param entity the entity name
	 * @return the DataTable, null if not found
	 */
	public DataTable getTableByEntityName(String entity) {
		return this.tableByEntityName.get(entity);
	}

	/**
	 * Returns an initialized data table. If the requested table is not found, it is created new.
	 * 
	 * @param source the source name of the table
	 * @return initialized data table.
	 */
	public DataTable getOrCreateTable(String entity, String source, DataTableType type, boolean inferred) {
		LOGGER.debug("Retrieving initialised data table: " + source);

		// Never returns null, unlike createDataTable. An existing table is returned even if its
		// entity or type differ from the arguments.
		DataTable result = getTableBySource(source);
		if (result == null) {
			result = createDataTable(entity, source, type, inferred);
		}

		return result;
	}

	/**
	 * Gets the local member of this class: tables
	 * 
	 * @return tables
	 */
	public List<DataTable> getAllTables() {

		// Returns the live list, so changes by the caller alter this meta-data.
		return tables;
	}

	/**
	 * returns the name of the entity that represents the base table.
	 */
	public String getBaseEntityName() {
		// Requires resolveBaseTable to have run. Before that, getBaseTable returns null and this
		// throws NullPointerException.
		return getBaseTable().getEntityName();
	}

	/**
	 * returns the table that represents the base entity.
	 */
	public DataTable getBaseTable() {
		return getTableBySource(baseTableName);
	}

	/**
	 * @return The name of the base table 
	 */
	public String getBaseTableName() {
		return this.baseTableName;
	}

    /**
     * Create a clone of this MetaData object, where the output data mappings
     * define the source mappings, to support the processing of output files,
     * rather than input files.
     * 
     * The converse is <em>not</em> true: the structures for output
     * mappings will not be avialable in the cloned object.
     * 
     * For output processing we have source columns derived from Rulebase fields
     * and Strings loaded from a row of the output CSV file.
     * 
     * @return the cloned meta-data
     */
	public MetaData generateMetaDataOutputClone() {
		
		// The clone has no base table resolved and holds only tables with output mappings. Those
		// tables get new creation indexes in clone order.
		MetaData clonedMetaData = new MetaData(globalFormatter);
		
		for (DataTable table : getAllTables()) {
		    if (table.getOutputDataMapping().size() > 0) {

                DataTable clonedDataTable = clonedMetaData.createDataTable(table.getEntityName(),
                        table.getSource(), table.getType(), table.isInferred());
                
                //Create the primary key column in this table
                DataTableColumn primaryTableCol = table.getPrimaryColumn();
                clonedMetaData.createColumnInDataTable(clonedDataTable, primaryTableCol.getName(),
                        primaryTableCol.getColumnType(), primaryTableCol.isPrimary(), primaryTableCol.isAuto());
                
                for (Object o : table.getOutputDataMapping()) {
                    if (o instanceof DataMappingAttribute) {
                        DataMappingAttribute attr = (DataMappingAttribute) o;
                        clonedDataTable.addDataMappingAttribute(attr);
                        // Every output column is TEXT, because values arrive as strings from a row
                        // of the output CSV file.
                        clonedMetaData.createColumnInDataTable(clonedDataTable, attr.getSourceColumn().getName(), DataType.TEXT, false, false);
                    } else if (o instanceof DataMappingRelationship) {
                        DataMappingRelationship relationship = (DataMappingRelationship) o;
                        clonedDataTable.setOutputDataMappingContainmentRelationship((DataMappingRelationship) o);
                        clonedMetaData.createColumnInDataTable(clonedDataTable, relationship.getSourceColumn().getName(), DataType.TEXT, false, false);                        
                    }
                }
            }
		}
		return clonedMetaData;
	}

}
