/*
 * Single-method contract for building and returning a complete DataSet.
 */
package com.oracle.determinations.batch.dataset;

public interface DataSetParser {
    public DataSet initialiseDataSet();
}
