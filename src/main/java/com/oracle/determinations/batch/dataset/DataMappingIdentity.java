/*
 * Immutable record of where a table's identity column comes from: its source table, field and
 * column. The CSV header writes this mapping as "(#)", and isOutput reports true for every
 * instance.
 */
package com.oracle.determinations.batch.dataset;

public class DataMappingIdentity {
    
    private final DataTableColumn sourceColumn;
    private final String sourceTable;
    private final String sourceField;


    public DataMappingIdentity(String sourceTable, String sourceField,
            DataTableColumn sourceColumn) {
        
        this.sourceColumn = sourceColumn;
        this.sourceTable = sourceTable;
        this.sourceField = sourceField;
    }

    public boolean isOutput() {
        return true;
    }

    public String getSourceField() {
        return sourceField;
    }

    public DataTableColumn getSourceColumn() {
        return sourceColumn;
    }

    public String getSourceTable() {
        return sourceTable;
    }
    
    @Override
    public String toString() {
        // Joins table and field with a dot, e.g. "Person" and "id" give "Person.id".
        return sourceTable + '.' + sourceField;
    }
}
