package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The results of the queries that loaded entity instances on demand, kept per entity and set of
 * parameter values for the life of one interview, so each query is sent once. The rows found give
 * the identities of the instances; their fields fill in the instances when the engine asks.
 */
public class QueryCache
{
    private static final class CachedQuery
    {
        private final InputData data;
        private final Object completeness;

        private CachedQuery(InputData data, Object completeness)
        {
            this.data = data;
            this.completeness = completeness;
        }
    }

    /** Per entity id: the results keyed by their parameter values. */
    private final Map<String, Map<List<Object>, CachedQuery>> queries = new HashMap<String, Map<List<Object>, CachedQuery>>();

    /** Per entity id: the rows found so far, keyed by row id, to populate the instances from. */
    private final Map<String, Map<String, Row>> rowsById = new HashMap<String, Map<String, Row>>();

    /**
     * Keeps the rows that a query with these parameter values found for the entity.
     */
    public synchronized void cacheQuery(EntityMapping entMapping, Object[] params, InputData data, Object completeness)
    {
        Map<List<Object>, CachedQuery> entQueries = queries.get(entMapping.getEntityId());
        if (entQueries == null)
        {
            entQueries = new HashMap<List<Object>, CachedQuery>();
            queries.put(entMapping.getEntityId(), entQueries);
        }
        entQueries.put(Arrays.asList(params), new CachedQuery(data, completeness));

        Table table = data.getTable(entMapping.getTableName());
        if (table != null)
        {
            Map<String, Row> rows = rowsById.get(entMapping.getEntityId());
            if (rows == null)
            {
                rows = new HashMap<String, Row>();
                rowsById.put(entMapping.getEntityId(), rows);
            }
            for (Row row : table.getRows())
                rows.put(row.getId(), row);
        }
    }

    /**
     * The instances (row ids) that a query with these parameter values found for the entity, or
     * null when no such query was cached.
     */
    public synchronized ExternalEntitySet getCacheResults(EntityMapping entMapping, Object[] params)
    {
        Map<List<Object>, CachedQuery> entQueries = queries.get(entMapping.getEntityId());
        CachedQuery cached = entQueries != null ? entQueries.get(Arrays.asList(params)) : null;
        if (cached == null)
            return null;

        List<String> ids = new ArrayList<String>();
        Table table = cached.data.getTable(entMapping.getTableName());
        if (table != null)
        {
            for (Row row : table.getRows())
                ids.add(row.getId());
        }
        return new ExternalEntitySet(cached.completeness, ids.toArray(new String[ids.size()]));
    }

    /**
     * Fills in the given instances from the rows their identities name and returns the row id of
     * each instance that was filled in, to be kept as its alias.
     */
    public synchronized HashMap<InterviewInstanceIdentifier, String> populateQueryInstances(EntityInstance[] instances, AdapterMapping queryMapping)
    {
        HashMap<InterviewInstanceIdentifier, String> aliases = new HashMap<InterviewInstanceIdentifier, String>();
        for (EntityInstance inst : instances)
        {
            Entity ent = inst.getEntity();
            EntityMapping entMapping = queryMapping.getEntity(ent.getName());
            Map<String, Row> rows = rowsById.get(ent.getName());
            if (entMapping == null || rows == null)
                continue;

            Object identity = ent.getIdentifyingAttribute().getValue(inst);
            Row row = identity != null ? rows.get(identity.toString()) : null;
            if (row == null)
                continue;

            populateInstance(entMapping, row, inst, null);
            aliases.put(new InterviewInstanceIdentifier(inst), row.getId());
        }
        return aliases;
    }

    /**
     * Sets the mapped attributes of the instance from the fields of the row; fields the row does
     * not hold are left unknown. The data the row comes from is not needed for plain fields.
     */
    public static void populateInstance(EntityMapping entMapping, Row row, EntityInstance inst, InputData data)
    {
        for (AttributeMapping attrMap : entMapping.getAttributes())
        {
            Field field = row.getField(attrMap.getFieldName());
            if (field == null)
                continue;
            Attribute attr = attrMap.getAttributeForMapping(inst.getSession().getRulebase());
            if (attr == inst.getEntity().getIdentifyingAttribute())
                continue;
            attr.setValue(inst, field.getValue());
        }
    }
}
