package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.dataset.mapping.AttributeMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.dataset.mapping.RelationshipMapping;
import com.oracle.determinations.batch.exceptions.MetaDataException;
import com.oracle.determinations.batch.exceptions.UnsupportedDataTypeException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tools to assist in building meta-data from mappings configuration.
 *
 */
public abstract class MappingToMetadataTool {

    /** Logger to use for this class. */
    private static final Logger logger = LogManager.getLogger(MappingToMetadataTool.class);

    /**
     * Resolves the mapped attribute on the entity and delegates column and mapping creation to the
     * meta-data. A missing attribute aborts the whole build. An attribute whose data type has no
     * column type is only logged, so the remaining mappings are still built.
     */
    protected void buildMetadataFromAttrMapping(MetaData metaData, DataTable table, Entity entity, AttributeMapping attrMapping) {
        String targetAttribute = attrMapping.getAttribute();
        Attribute rbAttr = entity == null ? null : entity.getAttribute(targetAttribute);
        String sourceField = attrMapping.getSourceField();
        String csvOutputField = attrMapping.getCSVOutputField();
        // A name that does not match the rulebase is a configuration error, so it is thrown rather
        // than skipped. The log and the exception both name the mapping's entity, not the passed
        // entity object.
        if (rbAttr == null) {
            logger.error("Attribute [" + targetAttribute + "] does not exist on entity [" + attrMapping.getEntity() + "]");
            throw new MetaDataException("Attribute [" + targetAttribute + "] does not exist on entity [" + attrMapping.getEntity() + "]");
        }

        try {
            metaData.buildMetadataForAttribute(table, rbAttr, sourceField, table.getSource(),
                    attrMapping.getEntity(), attrMapping.isOutput(), attrMapping.getAnalysisLabel(), csvOutputField);
        } catch (UnsupportedDataTypeException udte) {
            // Tolerated on purpose: this attribute ends up with no column and no mapping
            // attribute, and processing carries on.
            logger.warn("Unable to build metadata for attribute [" + rbAttr.getName() + "]", udte);
        }
    }

    /**
     * Creates one data table per distinct data table source. Mappings that share a source reuse
     * the first table made for it, so the first mapping's entity, type and output name are the
     * ones kept. The rulebase check only runs when a table must be created.
     */
    protected void buildDataTablesFoundInConfiguration(MetaData metaData, EntityMappingSet entityMappingSet) {
        for (EntityMapping entityMapping : entityMappingSet.allEntityMappings()) {
            DataTable dataTable = metaData.getTableBySource(entityMapping.getDataTableSource());
            if (dataTable == null) {
                Entity entity = getRulebase().getEntity(entityMapping.getEntity());
                if (entity != null) {                    
                    String entityName = entityMapping.getEntity();
                    String dataTableSource = entityMapping.getDataTableSource();
                    DataTableType dataTableType =entityMapping.getDataTableType();
                    // The table inherits the entity's inferred flag from the rulebase.
                    dataTable = metaData.createDataTable(entityName, dataTableSource, dataTableType, entity.isInferred());
                    // Only a mapping with a separate output gets an output name. Other tables keep
                    // whatever default the table defines.
                    if (entityMapping.hasSeparateOutput()) {
                        dataTable.setOutputName(entityMapping.getOutput());
                    }
                } else {
                    throw new MetaDataException("Cannot create data table mapping for entity '"
                                                + entityMapping.getEntity() 
                                                + "'. The entity does not exist in the rulebase. Check configuration mappings.");
                }
            }
        }
    }

    /**
     * Must run after the data tables exist, because tables are looked up by source. A mapping
     * whose source has no table is skipped, since createColumnInDataTable does nothing for a null
     * table. If the key column already exists, it is promoted to primary rather than added again.
     */
    protected void buildPrimaryKeysForDataTables(MetaData metaData, EntityMappingSet entityMappingSet) {
        for (EntityMapping entityMapping : entityMappingSet.allEntityMappings()) {
            DataTable dataTable = metaData.getTableBySource(entityMapping.getDataTableSource());
            if (entityMapping.getPrimaryKey() != null) {
                metaData.createColumnInDataTable(dataTable, entityMapping.getPrimaryKey(),
                        entityMapping.getPrimaryKeyType(), true, entityMapping.isPrimaryKeyAuto());
            }
        }
    }

    /**
     * Build a DataTableColumn (if necessary) that can be used as a potential foreign key for any relationship that refers to
     * this document.
     *
     * @param metaData the meta data currently under built
     * @param relMapping the relationship mapping from which we need to extract a potential foreign key piece of data.
     * @param table the DataTable to which the column currently being built should be added
     * @return a DataTableColumn representing the foreign key column added, or null if none was added
     * @throws MetaDataException if the source table of the relationship from is not found in the initial data table set, or the
     * relationship mentioned in the mapping list cannot be found in the rulebase.
     */
    protected DataTableColumn buildPotentialForeignKeyColumn(MetaData metaData,
            RelationshipMapping relMapping, DataTable table) throws MetaDataException {
        // Stays null when the relationship type needs no foreign key column here or the column
        // already exists.
        DataTableColumn column = null;
        // find the source table of the relationship - its entity must contain the relationship
        DataTable sourceTable = metaData.getTableByEntityName(relMapping.getSourceEntityName());
        if (sourceTable == null) {
            throw new MetaDataException("Error finding the source table [" + relMapping.getSourceEntityName()
                    + "] required to build a relationship.");
        }
        String entityNameLinkedToSourceTable = sourceTable.getEntityName();
        Entity sourceEntity = getRulebase().getEntity(entityNameLinkedToSourceTable);
        Relationship rel = sourceEntity.getRelationship(relMapping.getRelationshipName());
        if (rel == null) {
            logger.error("Relationship [" + relMapping.getRelationshipName() + "] does not exist on entity ["
                    + sourceEntity.getName() + "]");
            throw new MetaDataException("Relationship [" + relMapping.getRelationshipName() + "] does not exist on ["
                    + sourceEntity.getName() + "]");
        }

        // Only one-to-one and one-to-many keep a foreign key on this table. Many-to-many links go
        // through join tables built in buildManyToManyRelationshipMappings.
        if ((RelationshipType.ONE_TO_ONE == rel.getRelationshipType()) // target document must store the foreign key
                || (RelationshipType.ONE_TO_MANY == rel.getRelationshipType())) { // target document must store foreign key

            // An existing column of that name is reused and null is returned, so the caller cannot
            // tell "already present" apart from "not needed".
            if (table.getColumnByName(relMapping.getForeignKey()) == null) { // column does not yet exist
                 // create an integer foreign key column in the data table
                column = metaData.createColumnInDataTable(table, relMapping.getForeignKey(), 
                                   DataType.INTEGER, false, false);

            }
        }

        return column;
    }

    /**
     * Discover all the relationships in the metadata store by looking at the mappings file, then ensure they are all built.
     *
     * Building relationships must be done after building metadata as we need to know about the primary keys on all data tables
     * first.
     *
     * @param tableToRelationshipMappingStore a map from source data table names to the relationships mapped with the
     * entity mappings.
     */
    protected void buildAllRelationshipsFoundInMapping(MetaData metaData, Map<String, ArrayList<RelationshipMapping>> tableToRelationshipMappingStore) {

        // iterate through each of the data tables who have relationships with another table through an
        // explicit foreign key
        for (String tableName : tableToRelationshipMappingStore.keySet()) {
            // Keys are source names of the tables that hold the foreign key column. The
            // relationship mappings name the entity on the other end.
            ArrayList<RelationshipMapping> relationshipMappings = tableToRelationshipMappingStore.get(tableName);

            DataTable table = metaData.getTableBySource(tableName);
            for (RelationshipMapping relMapping : relationshipMappings) {
                DataTable sourceTable = metaData.getTableByEntityName(relMapping.getSourceEntityName());
                String entityNameLinkedToSourceTable = sourceTable.getEntityName();
                Entity sourceEntity = getRulebase().getEntity(entityNameLinkedToSourceTable);
                Relationship rel = sourceEntity.getRelationship(relMapping.getRelationshipName());

                // Other relationship types are left to the many-to-many pass.
                if ((RelationshipType.ONE_TO_ONE == rel.getRelationshipType()) // target document must store the foreign key
                        || (RelationshipType.ONE_TO_MANY == rel.getRelationshipType())) { // target document must store foreign key

                    logger.debug("The primary direction [" + rel.isPrimaryDirection() + "] of reln [" + rel.getName() + "]");
                    // The direction decides which table owns the mapping. In the primary
                    // direction, the source table owns it, linking its primary column to the
                    // foreign key. Otherwise the foreign-key table owns it, and both the table
                    // pair and the name pair are swapped: the symmetric relationship name comes
                    // first. The three trailing nulls are the join-table fields, used only by
                    // many-to-many mappings.
                    if (rel.isPrimaryDirection()) {

                        // register the relationship on the source table
                        DataMappingRelationship dmr = new DataMappingRelationship(sourceTable.getSource(), table.getSource(),
                                sourceTable.getEntityName(), table.getEntityName(), rel.isContainmentRelationship(),
                                sourceTable.getPrimaryColumnName(),
                                relMapping.getForeignKey(), rel.getName(),
                                rel.getSymmetricRelationship().getName(), null, null, null);

                        sourceTable.addDataMappingRelationship(dmr);


                    } else {
                        // register the relationship on the destination table
                        DataMappingRelationship dmr = new DataMappingRelationship(table.getSource(), sourceTable.getSource(),
                                table.getEntityName(), sourceTable.getEntityName(),
                                rel.isContainmentRelationship(), relMapping.getForeignKey(),
                                sourceTable.getPrimaryColumnName(),
                                rel.getSymmetricRelationship().getName(),
                                rel.getName(), null, null, null);

                        table.addDataMappingRelationship(dmr);
                    }
                }
            }
        }
    }

    /**
     * Discover all the many-to-many relationships in the metadata store by looking at the mappings file.
     *
     * Building relationships must be done after building metadata as we need to know about the primary keys on all data tables
     * first. 
     *
     * @param metaData the meta data currently under built
     */
    protected void buildManyToManyRelationshipMappings(MetaData metaData, EntityMappingSet entityMappingSet) {
        // For each entity mapping, its entity is the target of every many-to-many mapping it
        // holds. Each relationship mapping names the source entity and the join table.
        for (EntityMapping entityMapping : entityMappingSet.allEntityMappings()) {
            Map<String, RelationshipMapping> sourceRelToRelMappings = entityMapping.getManyToManyMappings();
            DataTable targetTable = metaData.getTableByEntityName(entityMapping.getEntity());
            Entity targetEntity = getRulebase().getEntity(entityMapping.getEntity());

            for (String sourceOfManyToManyRelationship : sourceRelToRelMappings.keySet()) {
                RelationshipMapping manyToManyRel = sourceRelToRelMappings.get(sourceOfManyToManyRelationship);
                String relTableName = manyToManyRel.getManyToManySource();
                String relName = manyToManyRel.getRelationshipName();

                // find the source table of the relationship - its entity must contain the relationship
                DataTable sourceTable = metaData.getTableByEntityName(manyToManyRel.getSourceEntityName());
                if (sourceTable == null) {
                    throw new MetaDataException("Error finding the source table [" + manyToManyRel.getSourceEntityName()
                            + "] required to build a relationship.");
                }

                Entity sourceEntity = getRulebase().getEntity(sourceTable.getEntityName());
                Relationship rel = sourceEntity.getRelationship(relName);

                // Unlike the source table check, this fails without a log entry.
                if (rel == null) {
                    throw new MetaDataException("Relationship [" + relName + "] does not exist on [" + sourceEntity.getName() + "]");
                }

                DataTable relTable = metaData.getTableBySource(relTableName);
                // A join table is built only the first time its source name is seen. Later
                // mappings naming the same join table reuse it and its existing key columns
                // unchanged. Its entity name equals its source name, and it is never inferred.
                if (metaData.getTableBySource(relTableName) == null) { // many-to-many relationship not found, so create new
                        // join table for many-to-many relationship
                    relTable = metaData.createDataTable(relTableName, false);
                    String sourceKeyName = manyToManyRel.getSourceKey();
                    String targetKeyName = manyToManyRel.getTargetKey();
                    DataTableColumn sourceKeyColumn = sourceTable.getColumnByName(sourceKeyName);
                    // Only the column type is taken from the fallback column. The join table
                    // column is still named after the configured key.
                    if (sourceKeyColumn == null) { // no explicit source key column, use primary key column
                        sourceKeyColumn = sourceTable.getPrimaryColumn();
                    }
                    DataTableColumn targetKeyColumn = targetTable.getColumnByName(targetKeyName);
                    if (targetKeyColumn == null) { // no explicit target key column, use primary key column
                        targetKeyColumn = targetTable.getPrimaryColumn();
                    }
                    // Both key columns are marked primary, so together they form a composite key
                    // of (source key, target key).
                    relTable.addColumn(sourceKeyName, sourceKeyColumn.getColumnType(), true, false); // work as part of primary key

                    relTable.addColumn(targetKeyName, targetKeyColumn.getColumnType(), true, false); // work as part of primary key
                }

                String sourceTableName = sourceTable.getSource();
                String targetTableName = targetTable.getSource();
                String sourceTablePK = sourceTable.getPrimaryColumnName();
                // The source side uses the table's primary column name, while the target side uses
                // the mapping's configured primary key name.
                String targetTablePK = entityMapping.getPrimaryKey();

                // The same direction rule as one-to-many applies. The join key order is swapped
                // together with the table order, so each key stays paired with its own table.
                if (rel.isPrimaryDirection()) {
                    // register the relationship on the source table
                    DataMappingRelationship dmr = new DataMappingRelationship(sourceTableName,
                            targetTableName,
                            sourceEntity.getName(), targetEntity.getName(),
                            false, sourceTablePK,
                            targetTablePK, rel.getName(), rel.getSymmetricRelationship().getName(),
                            relTableName, manyToManyRel.getSourceKey(), manyToManyRel.getTargetKey());

                    sourceTable.addDataMappingRelationship(dmr);

                } else {
                    // register the relationship on the destination table
                    DataMappingRelationship dmr = new DataMappingRelationship(targetTableName, sourceTableName,
                            targetEntity.getName(), sourceEntity.getName(),
                            false, targetTablePK, sourceTablePK,
                            rel.getSymmetricRelationship().getName(), rel.getName(),
                            relTableName, manyToManyRel.getTargetKey(),	manyToManyRel.getSourceKey());

                    targetTable.addDataMappingRelationship(dmr);
                }
            }
        }
    }

    /**
     * The rulebase against which every entity and relationship name in the mappings is resolved.
     */
    protected abstract Rulebase getRulebase();

}
