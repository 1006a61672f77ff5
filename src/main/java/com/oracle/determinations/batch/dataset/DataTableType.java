package com.oracle.determinations.batch.dataset;

/**
 * Where a data table's rows come from: a named table, or a query whose text is the table's source.
 */
public enum DataTableType {
    TABLE,
    QUERY
}
