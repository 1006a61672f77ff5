package com.oracle.determinations.web.data.model;

import com.oracle.determinations.web.data.exceptions.DataParserException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Holds tables keyed by name, and names are unique.
 */
public class InputData 
{
    private final HashMap<String,Table> tablesByName = new HashMap<String,Table>();
    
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
