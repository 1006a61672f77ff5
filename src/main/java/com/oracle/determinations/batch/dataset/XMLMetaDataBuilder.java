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
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds MetaData from an entity mapping set and a rulebase. With a null mapping set no tables are
 * built from mappings, and only the base table is resolved.
 */
public class XMLMetaDataBuilder extends MappingToMetadataTool implements MetaDataBuilder {

    private static final Logger logger = LogManager.getLogger(XMLMetaDataBuilder.class);

    private String rootTable;
    private Rulebase rulebase;
    private EntityMappingSet entityMappingSet;


    public XMLMetaDataBuilder(String rootTable, EntityMappingSet entityMappingSet) {
        this.rootTable = rootTable;
        this.entityMappingSet = entityMappingSet;
    }

    /**
     * Both formatters read the rulebase time zone, so this must only run after buildMetadata has
     * assigned the rulebase.
     */
    private DataSourceFormatter getDataSourceFormatter() {
        DataSourceFormatter result;
        if (entityMappingSet == null) {
            result = new DefaultDataSourceFormatter(rulebase.getTimeZone());
        } else {
            result = new ConfigurableDataSourceFormatter(entityMappingSet.getValueFormatters(), rulebase.getTimeZone());
        }
        return result;
    }

    /**
     * Order matters. All tables exist before any columns are added. Validation runs after stage 1,
     * since it looks tables up by entity name and updates foreign key column types. Relationships
     * are connected only after that.
     */
    @Override
    public MetaData buildMetadata(Rulebase rulebase) throws MetaDataException {

        if (logger.isDebugEnabled()) {
            logger.debug("Building meta-data");
        }

        // Must be set before getDataSourceFormatter is called below.
        this.rulebase = rulebase;

        // IMPLEMENTATION NOTES.
        //
        // Meta-data is built up for each individual mapping first; the relationships between data tables
        // are connected afterwards.

        MetaData metaData = new MetaData(getDataSourceFormatter());

        // If the user wishes to load data from an external table,
        // build up a meta-data configuration for each external table, and associate each
        // external data table with the appropriate source and target entity name.
        if (entityMappingSet != null) {

            // Keyed by the table source name. The lists are only read in stage 2, once every
            // table's columns exist.
            Map<String, ArrayList<RelationshipMapping>> tableToRelationshipMappingStore = new HashMap<>();


            // Stage 0: quickly scan the config and retrieve every data table name.
            //          this is so all tables entered are in the meta-data.
            buildDataTablesFoundInConfiguration(metaData, entityMappingSet);


            // Stage 1: Setup Meta-Data with Entity to Data Table Source mappings and add fields found in the mapping to the meta-data.
            for (EntityMapping entityMapping : entityMappingSet.allEntityMappings()) {

                ArrayList<RelationshipMapping> foundRelationshipMappings = new ArrayList<>();
                String entityName = entityMapping.getEntity();
                String dataTableSource = entityMapping.getDataTableSource();
                final DataTableType dataTableType = entityMapping.getDataTableType();
                String primaryKey = entityMapping.getPrimaryKey();
                DataType primaryKeyType = entityMapping.getPrimaryKeyType();
                boolean primaryKeyAuto = entityMapping.isPrimaryKeyAuto();
                if (logger.isDebugEnabled()) {
                    logger.debug("Building meta-data for entity mapping: entityName=" + entityName +
                            ", sourceName=" + dataTableSource + ", sourceKey=" + primaryKey);
                }

                Entity rbEntity = rulebase.getEntity(entityName);
                // An entity that is missing from the rulebase is treated as not inferred.
                boolean isInferred = rbEntity != null && rbEntity.isInferred();
                DataTable dataTable = metaData.getOrCreateTable(entityName, dataTableSource, dataTableType, isInferred);

                if (entityMapping.hasSeparateOutput()) {
                    dataTable.setOutputName(entityMapping.getOutput());
                }

                // Note for non-Excel data sources,  the only difference between
                // key and output column is the key column is used to join in the data,
                // so we only want ONE column.
                metaData.createColumnInDataTable(dataTable, primaryKey, primaryKeyType, true, primaryKeyAuto);


                for (String attributeName : entityMapping.getMappings().keySet()) {
                    RulebaseDataMapping mapping = entityMapping.getMappingForAttribute(attributeName);
                    if (mapping instanceof AttributeMapping) {
                        AttributeMapping attrMapping = (AttributeMapping)mapping;
                        if (rbEntity != null) {
                            rbEntity.getAttribute(((AttributeMapping)mapping).getAttribute());
                        }

                        buildMetadataFromAttrMapping(metaData, dataTable, rbEntity, attrMapping);

                    } else if (mapping instanceof RelationshipMapping) {
                        RelationshipMapping relMapping = (RelationshipMapping)mapping;

                        DataTableColumn foreignKeyColumn = buildPotentialForeignKeyColumn(metaData, relMapping, dataTable);

                        // Pop this in a temporary collection, because we can only lookup the FK column AFTER all the columns have been built in the first pass.
                        foundRelationshipMappings.add(relMapping);

                        // An output-only table records its containment in the source table through
                        // the foreign key column built just above.
                        if (dataTable.isOutputOnly()) {
                            // The containment relationship only takes the source table's entity name and the column,
                            // so later changes to the relationship mappings are not reflected here.
                            DataTable sourceTable = metaData.getTableByEntityName(relMapping.getSourceEntityName());
                            DataMappingRelationship containment = new DataMappingRelationship(sourceTable.getEntityName(), foreignKeyColumn);
                            dataTable.setOutputDataMappingContainmentRelationship(containment);
                        }

                    } else {
                        // Any mapping that is neither an attribute nor a relationship mapping
                        // aborts the whole build.
                        throw new MetaDataException("Unsupported field to mapping type.");
                    }
                }
                // If two entity mappings share a source, the later list replaces the earlier one
                // in this HashMap.
                tableToRelationshipMappingStore.put(dataTable.getSource(), foundRelationshipMappings);
            }

            //Stage 1.9, do some validations to see if a config relationship mapping is any good
            RelationshipMappingValidator.validateCollectedRelationshipMappings(getRulebase(), metaData, entityMappingSet);
            // Stage 2: Find all arrowed relationships and connect the source and target mapping relationships.
            buildAllRelationshipsFoundInMapping(metaData, tableToRelationshipMappingStore);

            // Stage 3: Find all m2m relationship mappings and build up as a arrowed relationship.
            buildManyToManyRelationshipMappings(metaData, entityMappingSet);
        }

        // Stage 4: Locate which data table is the base.

        metaData.resolveBaseTable(rootTable);

        return metaData;
    }


    /**
     * Null until buildMetadata has run.
     */
    @Override
    protected Rulebase getRulebase() {
        return rulebase;
    }
}
