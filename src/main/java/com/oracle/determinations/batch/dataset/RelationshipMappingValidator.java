package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.dataset.mapping.EntityMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.dataset.mapping.RelationshipMapping;
import com.oracle.determinations.batch.dataset.mapping.RulebaseDataMapping;
import com.oracle.determinations.batch.exceptions.MetaDataException;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.Rulebase;

import java.util.Map;

/**
 * Checks every relationship mapping against the rulebase and the meta data. Any failure aborts
 * with a MetaDataException.
 */
public class RelationshipMappingValidator {

    /**
     * Validates that all relational mapping specifications are valid with
     * relation to the meta data (tables, columns, etc) and to the rulebase
     * (entities, relationships).
     *
     * This must occur after all other mapping materials have been loaded into
     * the meta data.
     */
    protected static void validateCollectedRelationshipMappings(Rulebase rulebase, MetaData metaData, EntityMappingSet entityMappingSet) {

        // Traverse through entity mapping set, and all relationships.
        for (String entityName : entityMappingSet.allEntityKeys() ) {
            EntityMapping entityMapping = entityMappingSet.getEntityMapping(entityName);
            Map<String, RulebaseDataMapping> mappings = entityMapping.getMappings();
            for (RulebaseDataMapping dataMapping : mappings.values()) {
                if (dataMapping instanceof RelationshipMapping) {
                    // Check mapping is valid with respect to rulebase and meta data.
                    RelationshipMapping relMap = (RelationshipMapping)dataMapping;
                    validateRelationship(rulebase, metaData, relMap, entityName);
                }
            }
        }

    }


    /**
     * Validate a single relational mapping specification.
     * This checks :
     * 1) meta data source exists
     * 2) relationship exists on the rulebase entity, if the entity exists
     * 3) relationship is not many_to_one
     * 4) relationship is not many_to_many
     */
    private static void validateRelationship(Rulebase rulebase, MetaData metaData, RelationshipMapping relationshipMapping, String targetEntityName) {

        String relationshipName = relationshipMapping.getRelationshipName();
        String sourceEntityName = relationshipMapping.getSourceEntityName();

        // The mapping is held by the target entity's mapping, so the target table is found by that
        // owning entity's name.
        DataTable targetTable = metaData.getTableByEntityName(targetEntityName);
        DataTable sourceTable = metaData.getTableByEntityName(sourceEntityName);
        if (sourceTable == null) {
            throw new MetaDataException("Relationship [" + relationshipName + "] maps to unknown source entity [" + sourceEntityName + "]");
        }

        // Now that we have sourceEntity, we can resolve the column in the target table
        // that is the (foreign) key on the source table.
        Entity sourceEntity = rulebase.getEntity(sourceEntityName);
        // If the source entity is not in the rulebase, only the source-table check applies and the
        // foreign key column keeps the type it already has.
        if (sourceEntity != null) {

            Relationship relationship = sourceEntity.getRelationship(relationshipName);
            if (relationship == null) {
                throw new MetaDataException("Relationship [" + relationshipName + "] does not exist on entity [" + sourceEntityName + "]");
            }
            RelationshipType relationshipType = relationship.getRelationshipType();
            // Many-to-one and many-to-many are rejected here. Any other relationship type falls
            // through to the key type update below.
            if (relationshipType == RelationshipType.MANY_TO_ONE) {
                throw new MetaDataException("Relationship [" + relationshipName + "] cannot be specified on the one-to-many direction.");
            }
            if (relationshipType == RelationshipType.MANY_TO_MANY) {
                throw new MetaDataException("Relationship [" + relationshipName + "] is many-to-many and must be specified on an intermediate table.");
            }

            // The foreign key column in the target table takes the source table's primary key
            // type, so both sides of the join share one type.
            DataTableColumn primaryKeyColumn = sourceTable.getPrimaryColumn();
            targetTable.updateColumn(relationshipMapping.getForeignKey(), primaryKeyColumn.getColumnType());
        }
    }




}
