package com.oracle.determinations.batch.dataset.mapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.oracle.determinations.batch.dataset.DataTableType;
import com.oracle.determinations.batch.dataset.DataType;
import com.oracle.determinations.util.StringUtil;

/**
 * The configured mapping of one rulebase entity: its input table or query, output table, primary
 * key, and the mappings of its attributes and relationships, found by name or by source field.
 */
public class EntityMapping {

    private final String entity;
    private final String table;
    private final String query;
    private final String output;
    private final String primaryKey;
    private final DataType primaryKeyType;
    private final boolean primaryKeyAuto;

    private final Map<String, RulebaseDataMapping> mappings = new LinkedHashMap<>();
    private final Map<String, RulebaseDataMapping> mappingsByField = new LinkedHashMap<>();
    private final Map<String, RelationshipMapping> manyToManyMappings = new LinkedHashMap<>();

    public EntityMapping(String entity, String table, String query, String output, String primaryKey,
                         DataType primaryKeyType, boolean primaryKeyAuto) {
        this.entity = entity;
        this.table = table;
        this.query = query;
        this.output = output;
        this.primaryKey = primaryKey;
        this.primaryKeyType = primaryKeyType;
        this.primaryKeyAuto = primaryKeyAuto;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * The table name, or the query text for a query mapping.
     */
    public String getDataTableSource() {
        return getDataTableType() == DataTableType.QUERY ? query : table;
    }

    public DataTableType getDataTableType() {
        return StringUtil.isBlank(table) && !StringUtil.isBlank(query) ? DataTableType.QUERY : DataTableType.TABLE;
    }

    public String getOutput() {
        return output;
    }

    /**
     * True when results go to a table other than the input table.
     */
    public boolean hasSeparateOutput() {
        return !StringUtil.isBlank(output) && !output.equals(table);
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public DataType getPrimaryKeyType() {
        return primaryKeyType;
    }

    public boolean isPrimaryKeyAuto() {
        return primaryKeyAuto;
    }

    /**
     * Adds the mapping of an attribute or relationship. A mapping without a source field is only
     * found by its name.
     */
    public void addMapping(String name, String field, RulebaseDataMapping mapping) {
        mappings.put(name, mapping);
        if (field != null) {
            mappingsByField.put(field, mapping);
        }
    }

    public void addManyToManyRelationshipMapping(String manyToManySource, RelationshipMapping mapping) {
        manyToManyMappings.put(manyToManySource, mapping);
    }

    /**
     * The attribute and relationship mappings keyed by attribute or relationship name.
     */
    public Map<String, RulebaseDataMapping> getMappings() {
        return mappings;
    }

    /**
     * The many-to-many relationship mappings keyed by their join table.
     */
    public Map<String, RelationshipMapping> getManyToManyMappings() {
        return manyToManyMappings;
    }

    public RulebaseDataMapping getMappingForAttribute(String name) {
        return mappings.get(name);
    }

    public RulebaseDataMapping getMappingForField(String field) {
        return mappingsByField.get(field);
    }

    public boolean isFieldMapped(String field) {
        return mappingsByField.containsKey(field);
    }

    /**
     * The attribute mappings whose values are written out: flagged as output, or given a CSV
     * output field.
     */
    public List<AttributeMapping> getListOfOutputAttributes() {
        List<AttributeMapping> result = new ArrayList<>();
        for (RulebaseDataMapping mapping : mappings.values()) {
            if (mapping instanceof AttributeMapping) {
                AttributeMapping attributeMapping = (AttributeMapping) mapping;
                if (attributeMapping.isOutput() || attributeMapping.getCSVOutputField() != null) {
                    result.add(attributeMapping);
                }
            }
        }
        return result;
    }
}
