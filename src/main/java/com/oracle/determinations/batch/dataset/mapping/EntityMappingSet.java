/*
 * Collects entity mappings and per-type value formatters in two maps; adding under a key that is
 * already present replaces the earlier entry.
 */
package com.oracle.determinations.batch.dataset.mapping;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.oracle.determinations.batch.dataset.DataType;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;

/**
 * The entity mappings of a configuration, keyed by entity name, with the value formatters that the
 * configuration sets for whole data types.
 */
public class EntityMappingSet {

    /**
     * Insertion-ordered, so allEntityMappings and allEntityKeys iterate in the order the entities
     * were added; both return live views of this map.
     */
    private final Map<String, EntityMapping> entityMappings = new LinkedHashMap<>();
    private final Map<DataType, ValueFormatter> valueFormatters = new HashMap<>();

    public void addEntityMapping(String entityName, EntityMapping mapping) {
        entityMappings.put(entityName, mapping);
    }

    public EntityMapping getEntityMapping(String entityName) {
        return entityMappings.get(entityName);
    }

    public Collection<EntityMapping> allEntityMappings() {
        return entityMappings.values();
    }

    public Set<String> allEntityKeys() {
        return entityMappings.keySet();
    }

    public void addValueFormatter(DataType type, ValueFormatter formatter) {
        valueFormatters.put(type, formatter);
    }

    /**
     * Returns the map itself; ConfigurableDataSourceFormatter copies its entries when it is built,
     * so later additions do not reach a formatter that already exists.
     */
    public Map<DataType, ValueFormatter> getValueFormatters() {
        return valueFormatters;
    }
}
