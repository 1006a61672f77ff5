package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.dataset.mapping.AttributeMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.dataset.mapping.RelationshipMapping;
import com.oracle.determinations.batch.dataset.mapping.RulebaseDataMapping;
import com.oracle.determinations.batch.dataset.parser.ConfigurableDataSourceFormatter;
import com.oracle.determinations.batch.dataset.parser.DataSourceFormatter;
import com.oracle.determinations.batch.dataset.parser.DefaultDataSourceFormatter;
import com.oracle.determinations.batch.exceptions.MetaDataException;
import com.oracle.determinations.batch.exceptions.UnsupportedDataTypeException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MetaData that maps a set of CSV files onto rulebase entities. Each file name (without
 * ".csv") is read as an entity name, the base table name, or a many-to-many relationship name. The
 * builder works from the headers alone, or from the headers together with an EntityMappingSet.
 */
public class CSVMetaDataBuilder extends MappingToMetadataTool implements MetaDataBuilder {

    private static final Logger logger = LogManager.getLogger(CSVMetaDataBuilder.class);

    /**
     * Assigned by buildMetadata and returned by getRulebase. Helpers that call getRulebase
     * therefore only work after buildMetadata has started.
     */
    private Rulebase rulebase;

    /**
     * Keyed by file name without its suffix. Each array holds the header cells in file order, and
     * a cell may still carry the output-only marker.
     */
    private Map<String, String[]> csvHeaders;

    /**
     * The base table name without its ".csv" suffix
     */
    private String baseTable;

    /**
     * Identifier used as placeholder for the primary key in a CSV file.
     */
    private static String CSV_PRIMARY_KEY_IDENTIFIER = "#";


    /**
     * The optional EntityMappingSet holding the CSV mapping configuration.
     * If not supplied, the header values alone determine where a field belongs
     */
    private EntityMappingSet entityMappingSet;

    /**
     * Constructor that supplies arrays representing the headers of the csv files
     *
     * @param csvHeaders           A map of headers where the key is the name of the entity (aka the name of the csv file)
     *                             and the array of Strings represents the headers as found in the csv file
     * @param entityMappingSet     the optional EntityMappingSet holding the CSV mapping configuration
     * @param baseTable            the name of the base table; a trailing ".csv" is stripped
     */
    public CSVMetaDataBuilder(Map<String, String[]> csvHeaders, EntityMappingSet entityMappingSet, String baseTable) {
        this.entityMappingSet = entityMappingSet;
        this.csvHeaders = csvHeaders;
        // The check ignores case, so "Cases.CSV" becomes "Cases". A null name stays null. The 4
        // characters removed are exactly the ".csv" suffix.
        if (baseTable != null && baseTable.toLowerCase().endsWith(".csv")) {
            baseTable = baseTable.substring(0, baseTable.length() - 4);
        }
        this.baseTable = baseTable;
    }

    @Override
    public MetaData buildMetadata(Rulebase rulebase) throws MetaDataException {
        logger.debug("Building meta-data");
        // Stored before inference because buildMetadataForColumn and the other helpers read the
        // rulebase through getRulebase, not through a parameter.
        this.rulebase = rulebase;

        MetaData metaData = null;

        // Without a mapping configuration, columns are matched only by header name against
        // rulebase attributes and relationships.
        if (entityMappingSet != null) {
            metaData = inferMetadataFromCSVHeaders(csvHeaders, entityMappingSet, rulebase);
        } else {
            metaData = inferMetadataFromCSVHeaders(csvHeaders, rulebase);
        }

        // Runs last so the base table name is resolved against the complete set of tables.
        metaData.resolveBaseTable(baseTable);

        return metaData;
    }

    /**
     * Infers the metadata based only on the supplied headers and the rulebase
     *
     * @param csvHeaders the headers of the csv files keyed by file name
     * @param rulebase   the rulebase to reference against
     * @return a populated instance of MetaData
     * @throws MetaDataException if a table has no primary key column
     */
    private MetaData inferMetadataFromCSVHeaders(Map<String, String[]> csvHeaders, Rulebase rulebase) throws MetaDataException {
        // Header-only mode has no configured value formatters, so the default formatter gets only
        // the rulebase time zone.
        DataSourceFormatter globalFormatter = new DefaultDataSourceFormatter(rulebase.getTimeZone());
        MetaData metaData = new MetaData(globalFormatter);

        // First create the tables with no columns
        generateDataTables(metaData, csvHeaders, rulebase, baseTable);

        // Tables are filled one at a time. A relationship column that points at a table not yet
        // filled falls back to the "#" placeholder key in buildMetadataForRelationships.
        for (DataTable table : metaData.getAllTables()) {
            String baseName = table.getSource();
            Entity entity = rulebase.getEntity(baseName);
            String[] columnNames = csvHeaders.get(table.getSource());
            generateMetadataForColumns(metaData, entity, columnNames, table);

            // check that a primary key column is actually defined in the metadata
            if (table.getPrimaryColumn() == null) {
                throw new MetaDataException("Table '" + table.getSource() +
                        "' does not have a defined primary key column. Please check CSV file.");
            }
        }

        // Many-to-many tables come after the entity tables because their key columns take their
        // types from those tables' primary columns.
        List<Relationship> foundManyToManyRelationships =
                MetaDataUtils.findManyToManyRelationships(rulebase, csvHeaders.keySet());

        // build metadata for many-to-many relationships
        buildMetadataForManyToManyRelationships(metaData,
                foundManyToManyRelationships,
                csvHeaders);

        return metaData;
    }

    /**
     * This method inspects a MetaData object and an EntityMappingSet to find "CSV" mapping settings.
     * The results should be a MetaData object that represents how to map a flat table back
     * into the rulebase.
     *
     * Basically create tables for each entity, taking the values from the csv headers when name=column_name.
     * For non data fields, create "synthetic/invisible" columns that are hidden to the end user, but allow the metadata
     * to understand how rulebase fields can reach a particular entity.
     *
     *
     * @return a populated instance of MetaData.
     *
     * @param csvHeaders           A map of headers where the key is the name of the entity (aka the name of the csv file)
     *                             and the array of Strings represents the headers as found in the csv file
     * @param entityMappingSet     the EntityMappingSet holding the CSV mapping configuration
     * @param rulebase             the rulebase object to reference against
     *
     * @throws MetaDataException configuration settings are not consistent with expected metadata values
     * @throws MetaDataException configuration settings do not match the the table headers
     */
    private MetaData inferMetadataFromCSVHeaders(Map<String, String[]> csvHeaders, EntityMappingSet entityMappingSet, Rulebase rulebase) throws MetaDataException {

        // the EntityMappingSet contains the value formatters, so use a ConfigurableDataSourceFormatter
        DataSourceFormatter globalFormatter = new ConfigurableDataSourceFormatter(entityMappingSet.getValueFormatters(), rulebase.getTimeZone());
        MetaData metaData = new MetaData(globalFormatter);

        // Create empty tables for everything in the entity mapping set
        buildDataTablesFoundInConfiguration(metaData, entityMappingSet);

        // Build primary keys for data tables defined in the entity mapping set
        buildPrimaryKeysForDataTables(metaData, entityMappingSet);

        // Check the configuration does not conflict with the csv files
        checkConfigurationCSVSettings(metaData, csvHeaders);

        // Add all the tables found in the csv headers that we did not specifically include in the
        // CSV section of the configuration
        generateDataTables(metaData, csvHeaders, rulebase, baseTable);

        // Add columns to the tables
        buildMetadataForTables(metaData, csvHeaders, entityMappingSet);

        // Process any many-to-many relationship mappings from the configuration
        buildManyToManyRelationshipMappings(metaData, entityMappingSet);

        // Relationships that already got a table from the configuration step above are only logged
        // by the next call, not rebuilt.
        List<Relationship> foundManyToManyRelationships =
               MetaDataUtils.findManyToManyRelationships(rulebase, csvHeaders.keySet());

        // build metadata for many-to-many relationships
        buildMetadataForManyToManyRelationships(metaData,
                                                foundManyToManyRelationships,
                                                csvHeaders);

        // Verify the metadata matches the csv headers
        sanityCheck(metaData, csvHeaders);

        return metaData;
    }



    /**
     * Checks the CSV headers and the configured tables to ensure no entity is defined both
     * in the configuration file and by a csv file of a different name
     *
     * @param metaData the MetaData holding the tables built from the configuration
     * @param headers  A map of headers where the key is the name of the entity (aka the name of the csv file)
     *                 and the array of Strings represents the headers as found in the csv file
     */
    private void checkConfigurationCSVSettings(MetaData metaData, Map<String, String[]> headers) {
        // One entity must not be claimed by both a configured table and a differently named CSV
        // file. This check runs before generateDataTables adds the file-based tables. Files with
        // no configured table, or whose configured table has no source, pass.
        for (String entityTableName : headers.keySet()) {
            DataTable table = metaData.getTableByEntityName(entityTableName);
            if (table != null) {
                String tableName = table.getSource();
                if (tableName != null && !entityTableName.equals(tableName)) {
                    String message = "Duplicate table definition for entity [" + entityTableName + "]. ";
                    message += "The entity [" + entityTableName + "] is already defined in the configuration file with table ";
                    message += "[" + tableName + "] and is being defined in [" + entityTableName + ".csv].";
                    throw new MetaDataException(message);
                }
            }
        }
    }

    /**
     * Creates blank data table objects in the supplied Metadata object.  This code will iterate over the
     * header information (probably directly from the CSV files), and derive a list of data tables to create.
     *
     * @param metaData  the MetaData object that will contain all of the temporary table and column information needed by the csv parser
     * @param headers   the headers collected from the reading the header lines of the set of files
     * @param rulebase  the rulebase instance
     * @param rootTable the name of the base table, mapped to the global entity
     */
    private void generateDataTables(MetaData metaData, Map<String, String[]> headers, Rulebase rulebase, String rootTable) {
        // Names that are neither an entity nor the base table are skipped here, for example
        // many-to-many relationship files. Those get their tables later.
        for (String name : headers.keySet()) {
            Entity entity = rulebase.getEntity(name);
            if (entity != null) {
                // Entities in the flat file that represent concepts from the rulebase
                metaData.createDataTable(name, entity.isInferred());
            } else if (name.equals(rootTable)) {
                // the base table is mapped to the global entity
                metaData.createDataTable(rulebase.getGlobalEntity().getName(), rootTable, DataTableType.TABLE, false);
            }
        }
    }

    /**
     * This method performs sanity checks in order to verify that the
     * number of columns in the CSV file are the same as the number of columns
     * expected by the metadata, and that the column names match in order.
     * This is to prevent errors later on in the batch processing.
     *
     * @param metaData   the metadata to check
     * @param csvHeaders the headers of the csv files keyed by file name
     * @throws MetaDataException if the metadata and the csv headers do not match
     */
    private void sanityCheck(MetaData metaData, Map<String, String[]> csvHeaders) throws MetaDataException {
        // Only used in configured mode. The header and the built columns are compared by position,
        // so columns must be created in header order.
        logger.debug("Performing a sanity check.");
        List<DataTable> tables = metaData.getAllTables();

        for (DataTable table : tables) {

            logger.debug("Sanity check on table [" + table.getSource() + "]");

            // Query type tables are not supported for CSV input
            if (table.getType() != DataTableType.TABLE) {
                throw new MetaDataException("Table '" + table.getSource() +
                        "' is a query-based table, which is not supported by CSV input. " +
                        "Please check CSV and the configuration file");
            }

            // Every table must have a matching csv file
            String[] csvColumnNames = csvHeaders.get(table.getSource());
            // Catches tables that exist only in the configuration and have no CSV file.
            if (csvColumnNames == null) {
                String errorMessage = "Table '" + table.getSource()
                        + "' specified by the configuration cannot be found in the source directory. " +
                        "Please check CSV and the configuration file";
                throw new MetaDataException(errorMessage);
            }

            List<DataTableColumn> existingTableColumns = table.getExistingTableColumns();

            // Make sure we have the same number of columns in the metadata as in the csv file.
            if (existingTableColumns.size() != csvColumnNames.length) {

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append("The number of columns created in the " +
                        "metadata and the number of columns found in the CSV file " +
                        "for table [" + table.getSource() + "] are not the same. " +
                        "Check CSV and configuration file. ");


                logger.error("There is more metadata expected than the CSV can offer.");
                logger.debug("Found the following columns in metadata");

                for (int idx = 0, size = existingTableColumns.size(); idx < size; idx++) {
                    DataTableColumn tableColumn = existingTableColumns.get(idx);
                    logger.debug(tableColumn.getName());
                }

                logger.debug("Found the following columns in CSV");

                for (int idx = 0, size = csvColumnNames.length; idx < size; idx++) {
                    String csvColumn = csvColumnNames[idx];
                    logger.debug(csvColumn);
                }

                errorMessage.append("Found " + existingTableColumns.size() +
                        " columns in metadata and " + csvColumnNames.length +
                        " columns in CSV");

                throw new MetaDataException(errorMessage.toString());
            }

            // Make sure column names are the same
            for (int idx = 0, size = existingTableColumns.size(); idx < size; idx++) {

                DataTableColumn tableColumn = existingTableColumns.get(idx);
                logger.debug("Sanity check on table column [" + tableColumn.getName() + "]");
                // The index is within bounds because both counts were found equal above.
                String csvColumnName = csvColumnNames[idx];

                if (!checkColumnNamesMatch(csvColumnName, tableColumn.getName())) {

                    String message = "Expected CSV column field [" + tableColumn.getName() +
                            "] in CSV file [" + table.getSource() + "] but found column field [" +
                            csvColumnName + "]. Check CSV and configuration file.";
                    logger.error(message);
                    throw new MetaDataException(message);
                }
            }
        }
    }

    /**
     * Checks that the csv column name and the table column name are the same.
     * <p>
     * This is not a simple equality since the column name must be stripped
     * of its outputOnly character
     *
     * @param sourceField     The column name found in the CSV file
     * @param tableColumnName The table column name that was created from
     *                        the metadata generation
     * @return true if the columns match.
     */
    public boolean checkColumnNamesMatch(String sourceField, String tableColumnName) {
        // A header carrying the output-only marker is compared with the marker removed, because
        // table columns are created from the stripped name.
        boolean match = false;

        if (MetaDataUtils.isOutputField(sourceField)) {
            match = tableColumnName.equals(MetaDataUtils.removeOutputDelimiter(sourceField));
        } else {
            match = tableColumnName.equals(sourceField);
        }

        return match;
    }

    /**
     * Takes the list of data tables and and map of information from the headers of the CSV files
     * and will build column and metadata for each column.  Source fields that are not mapped
     * in the configuration are matched by the system name of the attribute.
     *
     * @param metaData         the MetaData object to be populated with information
     * @param csvHeaders       this map contains a representation of the header
     *                         information for every CSV file.
     *                         The map key value is the file name.
     *
     * @param entityMappingSet the EntityMappingSet holding the CSV mapping configuration
     *
     * @throws MetaDataException If the columns cannot be mapped to the rulebase
     */
    private void buildMetadataForTables(MetaData metaData, Map<String, String[]> csvHeaders,
                                        EntityMappingSet entityMappingSet)
            throws MetaDataException {
        // Get all the data tables created so far
        List<DataTable> tables = metaData.getAllTables();

        // --------------------------------------------------------------------------------
        // Record down all "discovered" relationship mappings here that we have encountered
        // while processing each table.  We will use this information later when we insert
        // actual FK columns and relationships into our target DataTable
        //
        // Use a Map where the key is the DataTable name and the associated key-value is an array
        // of all relationships found when processing that DataTable
        // --------------------------------------------------------------------------------
        Map<String, ArrayList<RelationshipMapping>> tableToRelationshipMappingStore = new HashMap<>();

        for (DataTable table : tables) {
            // Null for tables absent from the configuration. Every field of such a table falls
            // through to name-based matching.
            EntityMapping entityMapping = entityMappingSet.getEntityMapping(table.getEntityName());
            
            // Initialize the array that will hold the relationship mappings
            // encountered while processing this datatable
            ArrayList<RelationshipMapping> foundRelationshipMappings = new ArrayList<>();

            // Null for a configured table with no file. Such a table gets no columns and an empty
            // relationship list here, and sanityCheck rejects it later.
            String[] columnNames = csvHeaders.get(table.getSource());

            if (columnNames != null) {
                for (int idx = 0, size = columnNames.length; idx < size; idx++) {
                    String sourceField = columnNames[idx];
                    boolean isOutputField = false;

                    // Strip the outputOnly flag character if we found it.
                    // Will flag it as meaning that the column flag should be set as a result output only
                    if (MetaDataUtils.isOutputField(sourceField)) {
                        isOutputField = true;
                        // The marker is stripped before the mapping lookup, so configured field
                        // names are written without it.
                        sourceField = MetaDataUtils.removeOutputDelimiter(sourceField);
                    }

                    //
                    // if entity mapping is not null, then see if there is a mapping for this source field
                    //
                    
                    if ((entityMapping != null) && (entityMapping.isFieldMapped(sourceField))) {
                        // Get this specific entity by its table name.
                        Entity entity = getRulebase().getEntity(entityMapping.getEntity());

                        // the entity mapping is either attribute based or relationship based
                        RulebaseDataMapping mapping = entityMapping.getMappingForField(sourceField);
                        if (mapping instanceof AttributeMapping) {
                            // its an attribute mapping that knows about its source field
                            AttributeMapping attributeMapping = (AttributeMapping) mapping;
                            buildMetadataFromAttrMapping(metaData, table, entity, attributeMapping);
                        }
                        else if (mapping instanceof RelationshipMapping) {
                            // its a relationship mapping that knows about its source field
                            RelationshipMapping relationshipMapping = (RelationshipMapping) mapping;

                            // find the FK column associated with this mapping
                            DataTableColumn column = buildPotentialForeignKeyColumn(
                                    metaData, relationshipMapping, table);

                            // ------------------------------------------------------------
                            // Note down the relationshipMapping we encounter so that we can:
                            //
                            // * Insert this as the actual FK column related to the parent table,
                            // * Associate the parent table with this newly-created FK column
                            // ------------------------------------------------------------
                            foundRelationshipMappings.add(relationshipMapping);

                            // if the table is an outputOnly table
                            if (table.isOutputOnly()) {
                                // add a data mapping containment relationship to the table at the other
                                // end so we know how to link data back later
                                //TODO: what if the source entity is an object type
                                DataTable sourceTable =
                                        metaData.getTableByEntityName(relationshipMapping.getSourceEntityName());
                                DataMappingRelationship containment = new DataMappingRelationship(
                                        sourceTable.getEntityName(), column);
                                table.setOutputDataMappingContainmentRelationship(containment);
                            }
                        }
                    }
                    //
                    // if the field is not mapped, just see if this is something we can figure out ourselves
                    //
                    else {
                        // Skips the header that names the primary key already created by
                        // buildPrimaryKeysForDataTables, so that column is not added twice.
                        if (
                                (table.getPrimaryColumn() == null) || ((table.getPrimaryColumn() != null) && (!table.getPrimaryColumnName().equals(sourceField)))
                                ) {
                            buildMetadataForColumn(metaData, table, sourceField, isOutputField, null);
                        }
                    }
                }

                // ---------------------------------------------------------------------
                // Add lookups for additional output attributes that were not on
                // the flat file, but were defined as output attributes.
                // ---------------------------------------------------------------------
                buildAdditionalOutputMapping(metaData, table, columnNames, entityMapping);
            }
            
            //
            // add all of the relationship mappings encountered
            // while processing this datatable to our store for later usage
            tableToRelationshipMappingStore.put(table.getSource(), foundRelationshipMappings);            
        }
        
        // Validate the collected relationship mappings before generating FK columns
        RelationshipMappingValidator.validateCollectedRelationshipMappings(getRulebase(), metaData, entityMappingSet);

        // Relationships are wired only after all tables have columns, so each foreign key can
        // reach the other table's key column.
        buildAllRelationshipsFoundInMapping(metaData, tableToRelationshipMappingStore);
        
        logger.debug("Completed building metadata for tables.");
    }


    /**
     * This method adds invisible lookups for any output attributes that were not on
     * the flat file
     *
     * @param metaData      the MetaData object to be populated with information
     * @param table         - The datatable that is getting the lookups
     * @param columnNames   - The existing column names or source fields
     * @param entityMapping - The entity mapping defining the output attributes
     */
    private void buildAdditionalOutputMapping(MetaData metaData, DataTable table, String[] columnNames, EntityMapping entityMapping) {
        if (entityMapping != null) {
            List<AttributeMapping> outputAttrList = entityMapping.getListOfOutputAttributes();
            //see if they already exist in the list of column names
            for (AttributeMapping outputAttr : outputAttrList) {
                // Headers are compared with the output marker removed. An output attribute with a
                // null source field never matches, so it always gets an invisible column.
                boolean matched = false;
                for (int idx = 0, size = columnNames.length; idx < size; idx++) {
                    String sourceField = columnNames[idx];
                    
                    // Strip the outputOnly flag character if we found it.
                    if (MetaDataUtils.isOutputField(sourceField)) {
                        sourceField = MetaDataUtils.removeOutputDelimiter(sourceField);
                    }
                    if (outputAttr.getSourceField() != null && outputAttr.getSourceField().equals(sourceField)) {
                        matched = true;
                    }
                }
                if (!matched) {
                    // create the column, metadata and mapping
                    // Get this specific entity by its table name.
                    Entity entity = getRulebase().getEntity(entityMapping.getEntity());
                    Attribute rbattr = entity.getAttribute(outputAttr.getAttribute());
                    // Output attributes not found on the rulebase entity get no column.
                    if (rbattr != null) {
                        DataType type = DataType.getDataType(rbattr);
                        String invisibleColumnName = null;
                        // The CSV output field name takes precedence. The source field name is
                        // used only when no output field is set.
                        if (outputAttr.getCSVOutputField() != null) {
                            invisibleColumnName = outputAttr.getCSVOutputField();
                        } else {
                            invisibleColumnName = outputAttr.getSourceField();
                        }
                        // The column is invisible, so it does not appear in the header the file
                        // must match.
                        DataTableColumn invisibleColumn = table.addInvisibleColumn(invisibleColumnName, type);
                        DataMappingAttribute attr = new DataMappingAttribute(metaData, invisibleColumnName,
                                invisibleColumn, outputAttr.getAttribute(), table.getSource(), table.getEntityName(), rbattr.getEnumeration(), true);
                        table.addDataMappingAttribute(attr);
                    }
                }
            }

        }
    }

    /**
     * Get the primary column datatype.  If the datatable or its primary column does not exist, return Integer
     *
     * @param dataTable DataTable to get the primary column from
     * @return columnType of primary key column.
     */
    private static final DataType getPrimaryColumnType(DataTable dataTable) {
        // INTEGER is the default because that is the type given to the "#" placeholder key.
        return ((dataTable != null) && (dataTable.getPrimaryColumn() != null))
                ? dataTable.getPrimaryColumn().getColumnType()
                : DataType.INTEGER;
    }

    /**
     * This method will create a table for each many-to-many relationship found
     * that does not have a table yet.  It will then populate that table with columns for
     * the keys of the two entity tables named in the relationship's csv headers, and
     * add a DataMappingRelationship to the source entity's table.
     *
     * @param metaData                     the metadata to populate
     * @param foundManyToManyRelationships the many-to-many relationships found in the rulebase
     * @param headers                      the headers of the csv files keyed by file name
     */
    private void buildMetadataForManyToManyRelationships(MetaData metaData,
                                                         List<Relationship> foundManyToManyRelationships,
                                                         Map<String, String[]> headers) {
        // The relationship's own CSV file must list the two entity names in its first two header
        // cells.
        for (Relationship rel : foundManyToManyRelationships) {

            // a relationship must have a name
            String name = rel.getName();
            // the headers of the relationship's csv file name the two entity tables
            String[] values  = headers.get(name);

            DataTable table = metaData.getTableBySource(name);

            // if the table doesnt exist, create it
            if (metaData.getTableBySource(name) == null) {
                table = metaData.createDataTable(name, false);

                DataTable tableOne = metaData.getTableByEntityName(values[0]);
                DataTable tableTwo = metaData.getTableByEntityName(values[1]);
                if (tableOne == null || tableTwo == null) {
                    throw new MetaDataException("Many-to-many relationship table [" + name +
                            "] names an entity with no table: [" + values[0] + "], [" + values[1] + "]. Please check CSV file.");
                }

                //Todo: change this to use the name of the primary column
                table.addColumn(tableOne.getEntityName(), getPrimaryColumnType(tableOne), true, false);
                table.addColumn(tableTwo.getEntityName(), getPrimaryColumnType(tableTwo), true, false);


                // --------------------------------------------------------------------------------
                // Create a relationship mapping.  It has the same name and the reverse of this relationship.
                // --------------------------------------------------------------------------------
                Entity sourceEntity = rel.getSourceEntity();
                Entity targetEntity = rel.getTargetEntity();


                // Looked up by source using the entity name. The mapping is attached only when the
                // source entity's table has a source equal to the entity name.
                DataTable sourceTable = metaData.getTableBySource(sourceEntity.getName());
                if (sourceTable != null) {
                    // Both sides use the "#" placeholder as key. The link columns are the two
                    // entity names taken from the relationship file's header.
                    DataMappingRelationship dmr = new DataMappingRelationship(
                            sourceEntity.getName(),
                            targetEntity.getName(),
                            sourceEntity.getName(),
                            targetEntity.getName(),
                            false,
                            CSV_PRIMARY_KEY_IDENTIFIER,
                            CSV_PRIMARY_KEY_IDENTIFIER,
                            rel.getName(),
                            rel.getSymmetricRelationship().getName(),
                            rel.getName(),
                            values[0],
                            values[1]);


                    // add the mapping to the table
                    sourceTable.addDataMappingRelationship(dmr);
                }

            } else {
                logger.debug("Many-to-many relationship table already built [" + name + "]");
            }

        }
    }

    /**
     * Generates the metadata for the set of table columns not yet created.
     *
     * @param metaData    the metadata to populate
     * @param entity      the entity of the table
     * @param columnNames the column names found in the csv headers
     * @param table       the table to add the columns to
     * @throws MetaDataException if a column cannot be mapped
     */
    private void generateMetadataForColumns(MetaData metaData, Entity entity, String[] columnNames, DataTable table) throws MetaDataException {
        // A table with no CSV header gets no columns.
        if (columnNames != null) {
            for (int idx = 0, size = columnNames.length; idx < size; idx++) {
                String sourceField = columnNames[idx];
                // The lookup uses the header as written, including any output marker, before the
                // marker is stripped below.
                DataTableColumn sourceColumn = table.getColumnByName(sourceField);

                // Only build columns that have not been created already
                if (sourceColumn == null) {
                    boolean isOutputField = false;
                    if (MetaDataUtils.isOutputField(sourceField)) {
                        isOutputField = true;
                        sourceField = MetaDataUtils.removeOutputDelimiter(sourceField);
                    }
                    buildMetadataForColumn(metaData, table, sourceField, isOutputField, null);
                }
            }
        }
    }


    /**
     * Build up the metadata for the supplied column.
     * <p>
     * The column is either the primary key placeholder, a rulebase attribute, a relationship
     * foreign key, or otherwise a preserved column.
     *
     * @param metaData     the metadata that will contain the column information
     * @param table        the table to get the information from
     * @param fieldName    the name of the column that could be found for the entity in the supplied table
     * @param isOutputField indicates if this is designated as an outputOnly field
     * @param analysisLabel the name of the label represent this column
     * @throws MetaDataException if the column matches an unsupported relationship
     */
    private void buildMetadataForColumn(MetaData metaData, DataTable table, String fieldName, boolean isOutputField, String analysisLabel) throws MetaDataException {
        if (logger.isDebugEnabled()) {
            logger.debug("Building information for column [" + table.getSource() + "." + fieldName + "]");
        }
        Entity entity = getRulebase().getEntity(table.getEntityName());

        // look up the attribute of the entity with the field's name
        Attribute rbattr = entity.getAttribute(fieldName);

        // Primary key found in the csv file
        if (fieldName.equals(CSV_PRIMARY_KEY_IDENTIFIER)) {
            table.addColumn(fieldName, DataType.INTEGER, true, false);
        }
        // the name is not an attribute of the entity
        // hence it could possibly be a relationship
        else if (rbattr == null) {

            // determine if the field maps to a relationship
            boolean fieldMatchesRelationship = false;

            // When several relationships match the field, only the first one builds the foreign
            // key.
            for (Relationship reln : entity.getRelationships()) {
                fieldMatchesRelationship = MetaDataUtils.isRelationshipMatchForColField(reln, fieldName);

                if (fieldMatchesRelationship) {
                    // We found a relationship where the FK column is a attribute of one of the entities
                    //TODO: don't forget the outputOnly has been stripped
                    buildMetadataForRelationships(metaData, table, entity, reln, fieldName, isOutputField);

                    // we only want to process the first one if there are two that have the same as a FK column
                    break;
                }
            }

            // the column is neither an attribute nor a relationship, so preserve it
            if (!fieldMatchesRelationship) {
                logger.warn("Could not parse table '" + table.getSource()
                        + "'. Unhandled column encountered: '" + fieldName + "'");
                // An unrecognised header is still kept as a preserved column. This keeps the
                // column count aligned with the file.
                table.addPreservedColumn(fieldName);
            }

            return;
        } else {
            // This column maps directly to one of the rulebase defined attributes
            try {
                metaData.buildMetadataForAttribute(table, rbattr, fieldName, table.getSource(),
                        rbattr.getEntity().getName(), isOutputField, analysisLabel, null);
            } catch (UnsupportedDataTypeException udte) {
                // An unsupported attribute type is only logged. No column is built, and processing
                // carries on.
                logger.warn("Unable to build metadata for attribute [" + rbattr.getName() + "]", udte);
            }
        }
    }

    /**
     * Adds the foreign key column to a table. Additionally, it creates an output
     * containment relationship where appropriate.
     *
     * For a containment relationship in the non-primary direction, the data mapping relationship
     * is added to the table associated with the parent, so that we know how to populate the
     * parent's table output cells nested beneath the containment group output.
     *
     * @param metaData
     *            the MetaData object to be populated with information
     * @param table
     *            the table that this column will be added to
     * @param entity
     *            the entity that this new column represents
     * @param reln
     *            the relationship between the table and the entity being mapped
     * @param field
     *            the field that represents the foreign key on the table
     * @param isOutputField
     *            output only field.
     */
    protected void buildMetadataForRelationships(MetaData metaData, DataTable table,
                                                 Entity entity, Relationship reln, String field, boolean isOutputField) {
        RelationshipType relationshipType = reln.getRelationshipType();

        // Only relationships with a single target can be a foreign key column
        if (relationshipType == RelationshipType.ONE_TO_MANY) {

            throw new MetaDataException("Found a field [" + field +
                    "] in the CSV that is one-to-many relationship, in table [" +
                    table.getSource() + "]. Use the reverse relationship instead.");

        } else if (relationshipType == RelationshipType.MANY_TO_MANY) {

            throw new MetaDataException("Found a field [" + field +
                    "] in the CSV that is a many-to-many relationship, in table [" +
                    table.getSource() + "]. Many-to-many relationships needs to be" +
                    " defined in a separate CSV file.");
        }



        String targetEntityName = reln.getTargetEntity().getName();
        String sourceEntityName = reln.getSourceEntity().getName();

        // is the table associated to the target or source entity of the relationship
        DataTable otherTable = table.getEntityName().equals(targetEntityName)
                ? metaData.getTableByEntityName(sourceEntityName)
                : metaData.getTableByEntityName(targetEntityName);

        // With no table at the other end, no foreign key column is added. Only a warning is
        // logged.
        if (otherTable == null) {
            logger.warn("No target table found for relationship " + reln.getName());
            return;
        }

        DataTableColumn otherKeyColumn = otherTable.getPrimaryColumn();

        DataType otherKeyType = null;
        String otherKeyName = null;

        // The other table may not have its primary column yet, for example when it is filled later
        // in header-only mode. In that case the key is taken to be the integer "#" placeholder.
        if(null != otherKeyColumn){
            otherKeyType = otherKeyColumn.getColumnType();
            otherKeyName = otherKeyColumn.getName();
        } else {
            // fall back to the csv primary key placeholder
            otherKeyType = DataType.INTEGER;
            otherKeyName = CSV_PRIMARY_KEY_IDENTIFIER;
        }

        // create our new FK column with the type of otherKeyColumn
        DataTableColumn foreignKeyColumn = table.addColumn(field, otherKeyType, false, false);

        if (logger.isDebugEnabled()) {
            logger.debug("new foreign key column created: field=" + table.getSource() + "." +
                    field + ", type=" + otherKeyType + ", reference=" + otherTable.getSource() + "." + otherKeyName);
        }

        boolean isContainmentRelationship = reln.isContainmentRelationship();
        boolean isPrimaryDirection = reln.isPrimaryDirection();

        String reverseName = reln.getSymmetricRelationship() != null
                ? reln.getSymmetricRelationship().getName()
                : null;

        // The column lives on the child's table, but the parent needs the mapping to place child
        // output under its own rows. So the mapping is stored on the parent's table together with
        // the column.
        if (isContainmentRelationship && !isPrimaryDirection) {
            // Add the data mapping relationship on the table of the related (parent) entity,
            // since the column exists on the table associated with the child.
            DataMappingRelationship dmr = new DataMappingRelationship(
                    otherTable.getSource(), //<<< DATATABLE
                    table.getSource(), //<<< DATATABLE
                    otherTable.getEntityName(), //<<< parent entity
                    table.getEntityName(), //<<< child entity
                    isContainmentRelationship,
                    otherKeyName, //<<<<<<< parent key column
                    field, //<<<<<<< column name
                    reln.getName(), //<<<<<<< relationship NAME
                    reverseName, null, null, null, foreignKeyColumn);

            otherTable.addDataMappingRelationship(dmr);

            // an output field also makes this the table's output containment relationship
            if (isOutputField) {
                table.setOutputDataMappingContainmentRelationship(dmr);
            }
        } else {
            // add a datamappingrelationship for this one that is NOT a containment
            DataMappingRelationship dmr = new DataMappingRelationship(
                    table.getSource(), //<<<<<<< DATATABLE source
                    otherTable.getSource(), //<<<<<<< DATATABLE target
                    table.getEntityName(), //<<<<<<< Table Entity
                    otherTable.getEntityName(), //<<<<<<< Table Entity
                    isContainmentRelationship,
                    field, // sourcePrimaryKey
                    otherKeyName, // targetPrimaryKey
                    reln.getName(), // sourceElement
                    reverseName, // targetElement
                    null, null, null); // recursive stuff

            table.addDataMappingRelationship(dmr);
        }
    }

    @Override
    protected Rulebase getRulebase() {
        return this.rulebase;
    }
}
