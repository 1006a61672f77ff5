package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.dataset.DataType;

/**
 * Supplies the value formatter used to read and write the columns of one data type.
 */
public interface DataSourceFormatter {

    public ValueFormatter getValueFormatter(DataType type);
}
