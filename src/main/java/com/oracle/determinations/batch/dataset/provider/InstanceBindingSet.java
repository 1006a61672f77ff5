package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.engine.EntityInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores a set of {@link InstanceBindingItem} objects. These objects provide the mapping
 * between {@link DataRow} objects and {@link EntityInstance} objects for a single case.
 * 
 */
public class InstanceBindingSet {
    private static final Logger LOGGER = Logger.getLogger(InstanceBindingSet.class);
    
    private Case c;
    /**
     * Each table's bindings in the order they were bound. The same item objects are also indexed
     * by row key in tableKeyMap.
     */
    private Map<DataTable, List<InstanceBindingItem>> data;
    /**
     * Row key to binding, per table. The key is built with table.buildRowKey so that lookup can
     * rebuild the same key from any row.
     */
    private Map<DataTable, Map<Object, InstanceBindingItem>> tableKeyMap;
    
    /**
     * Initialises new instance binding set for a supplied case.
     * 
     * @param c the Case
     */
    public InstanceBindingSet(Case c) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialising instance binding set.");
        }
        this.c = c;
        // Initialise data set
        data = new HashMap<DataTable, List<InstanceBindingItem>>();
        // Initialise map for key lookup
        tableKeyMap = new HashMap<DataTable, Map<Object, InstanceBindingItem>>();
    }

    /**
     * Binds a set of instances to a data row. The data row should be from a table that holds
     * input data - that is, a table where data is provided as part of the session data.
     * 
     * @param inst the set of instances to bind to the data row
     * @param row the data row for which an entity instance currently exists and should be associated
     */
    public void bind(EntityInstance[] inst, DataRow row) {
        // There should be no inference here so we just call addInstanceBindingItem
        DataTable table = row.getTable();
        // Rows of inferred tables get their bindings through the other bind overload. Binding them
        // here as well would give two items for one row key.
        if (table.isEntityInferred()) {
            // Rows of inferred entity tables are not bound; a warning is logged instead
            LOGGER.warn("Input data found for inferred entity instance. Will not bind: table=" + table.getSourceName() + ", rowKey=" + row.buildRowKey());
            return;
        }
        addInstanceBindingItem(table, inst, row);
    }
    
    /**
     * Binds an inferred entity instance to the data row.
     * 
     * @param inst instance reference for the session
     * @param table the table to where instances of this entity are inferred
     * @param idSuffix the ID suffix (e.g. L if assigning ID to a legal entity instance)
     */
    public void bind(EntityInstance inst, DataTable table, String idSuffix) {
        if (!table.isEntityInferred()) {
            LOGGER.warn("Inferred instances found for input data table. Will not bind: table=" + table.getSourceName());
            return;
        }
        
        // Determine the identity for the instance...
        String identity = table.getNextInferredID() + idSuffix;
        // Set the name of the instance so that it can be reverse engineered without prefetching
        inst.setName(table.getEntityName() + "-" + identity);
        // Create a row object and initialise with a blank row and the identity set appropriately
        Object[] data = new Object[table.getColumns().size()];
        data[table.getPrimaryColumn().getIndex()] = identity;
        DataRow row = new DataRow(table, data, null, null);

        // Bind the instance to the data row as if it came from there
        addInstanceBindingItem(table, new EntityInstance[] { inst }, row);
    }

    /**
     * Adds a binding between a set of entity instances and a data row.
     * 
     * @param table the table from which the row originates
     * @param inst the instances to bind
     * @param row the row to bind
     */
    private void addInstanceBindingItem(DataTable table, EntityInstance[] inst, DataRow row) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Binding entity instance: table=" + table.getSourceName() + ", rowKey=" + row.buildRowKey() + ", #instances=" + inst.length);
        }
        
        InstanceBindingItem item = new InstanceBindingItem(inst, row);

        // Add the item to the main map
        List<InstanceBindingItem> tableBindings = data.get(table);
        if (tableBindings == null) {
            tableBindings = new ArrayList<InstanceBindingItem>();
            data.put(table, tableBindings);
        }
        tableBindings.add(item);

        // Now add to the key map
        Map<Object, InstanceBindingItem> keyMap = tableKeyMap.get(table);
        if (keyMap == null) {
            keyMap = new HashMap<Object, InstanceBindingItem>();
            tableKeyMap.put(table, keyMap);
        }
        // A second binding with the same row key replaces the first here. The list above keeps
        // both, so get and lookup can then disagree.
        keyMap.put(table.buildRowKey(row), item);
    }

    /**
     * Gets the case for this instance binding set.
     * 
     * @return the case
     */
    public Case getCase() {
        return c;
    }

    /**
     * Gets all the tables for which there is instance binding data. Note that there is no guarantee
     * that instance binding items will be available for all rows in the table.
     * 
     * @return set of tables
     */
    public Set<DataTable> tableSet() {
        // This is a view of the internal map, not a copy. Bindings added later show up in it, and
        // removing a table through it leaves tableKeyMap unchanged.
        return data.keySet();
    }

    /**
     * Gets the instance binding items from a supplied table.
     * 
     * @param table the table to get binding items for
     * @return binding items for table (will return {@code null} if there are no bindings for the table)
     */
    public List<InstanceBindingItem> get(DataTable table) {
        // Returns the internal list, so changes made by the caller affect this set.
        return data.get(table);
    }

    /**
     * Looks up an existing entity instance given a data row.
     * 
     * @param table the DataTable for which the entity instance needs to be obtained
     * @param row the row of data to identify the entity instance
     * @return the entity instance(s), or {@code null} if there is no current entity instance for the
     *         supplied data table and row key
     */
    public EntityInstance[] lookup(DataTable table, DataRow row) {
        EntityInstance[] result = null;
        // A null table or row gives null rather than an exception, the same as an unbound row.
        if (table != null && row != null) {
            Map<Object, InstanceBindingItem> keyMap = tableKeyMap.get(table);
            if (keyMap != null) {
                InstanceBindingItem item = keyMap.get(table.buildRowKey(row));
                if (item != null) {
                    result = item.getInstance();
                }
            }
        }
        return result;
    }
}
