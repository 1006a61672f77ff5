package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.exceptions.DataException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface defining required supported interactions with a data provider required by the dataset loader.
 */
public interface DataInterface {

  /**
   * Search and return all the rows from a table that match one of a set of values for the indexed column.
   * 
   * @param table
   *          the source table to load the rows from
   * @param column
   *          the indexed column name to query
   * @param values
   *          candidate values for indexed column
   * @return a list of all the rows from a table that match one of a set of values for the indexed column
   */
  List<DataRow> lookupMultiRows(DataTable table, String column, Set<Object> values);

  /**
   * Search and return all the rows from a table that match one of a set of values for the indexed column.
   * <p>
   * Note: This method is for multiple columns with distinct values for each column. It does NOT return the cartesian product across all the columns!
   * 
   * @param table
   *          the source table to load the rows from
   * @param columnValues
   *          candidate values for indexed column
   * @return a list of all the rows from a table that match one of a set of values for the indexed column
   */
  List<DataRow> lookupMultiRows(DataTable table, Map<DataTableColumn, Set<Object>> columnValues);

  /**
   * Close the data interface, cleaning up all resource.
   * @throws DataException a data source related exception
   */
  void close() throws DataException;

}
