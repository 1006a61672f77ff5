package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Holds tables keyed by name, and names are unique.
 */
public class InputData 
{
    private final HashMap<String,Table> tablesByName = new HashMap<String,Table>();
    /**
     * Values that a data service returns beside its tables (such as user-id and user-role).
     */
    private final HashMap<String,String> properties = new HashMap<String,String>();
    
    /**
     * A duplicate name throws DataParserException, so an existing table is never replaced.
     */
    public Table addNewTable(String name) {
        
        if (tablesByName.containsKey(name)) {
            throw new DataParserException("Table '" + name + "' already exists.");
        }
        
        Table t = new Table(name, this);
        
        tablesByName.put(name, t);
        
        return t;
    }
    
    /**
     * Same as addNewTable.
     */
    public Table addTable(String name) {
        return addNewTable(name);
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Returns null when the data service returned no such value.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public Table getTable(String name) {
        return tablesByName.get(name);
    }
    
    /**
     * Backed by a HashMap, so the iteration order is not the order in which tables were added.
     */
    public Collection<Table> getTables() {
        return tablesByName.values();
    }
}
