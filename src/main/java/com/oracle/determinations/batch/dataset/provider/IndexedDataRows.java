package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.dataset.DataRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data rows provides a simple in-memory indexing capability to efficiently find rows with a particular value for an indexed column.
 */
public class IndexedDataRows {
  private final static Logger LOGGER = LogManager.getLogger(IndexedDataRows.class);
  /**
   * The indexed rows.
   */
  public final List<DataRow> rows;
  /**
   * Row indexes. Each index corresponds to a particular column (denoted by its name), with a particular row value paired with a
   * list of matching rows.
   */
  Map<String, Map<Object, List<DataRow>>> indexes = new HashMap<>();

  /**
   * Create a new data rows index for a list of rows.
   * @param rows the rows to be indexed
   */
  public IndexedDataRows(List<DataRow> rows) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Initialising new instance");
    }
    this.rows = rows;
  }

  /**
   * Lookup rows with a particular value for the indexed column.
   * The index for a column is built on its first lookup.
   * 
   * @param column
   *          the identified column in the rows to search
   * @param value
   *          the value of the column
   * @return the rows matching the value, or an empty list if there are none
   */
  public List<DataRow> lookup(String column, Object value) {
    // The index for a column is built in one pass over rows on its first lookup. Rows added to the
    // list afterwards are never indexed. Null field values are indexed under a null key.
    Map<Object, List<DataRow>> index;
    if (!indexes.containsKey(column)) {
      index = new HashMap<>();
      indexes.put(column, index);
      for (DataRow row : rows) {
        Object rowKey = row.getField(column);
        List<DataRow> irows;
        if (!index.containsKey(rowKey)) {
          irows = new ArrayList<>();
          index.put(rowKey, irows);
        } else {
          irows = index.get(rowKey);
        }
        irows.add(row);
      }
    } else {
      index = indexes.get(column);
    }
    // Misses are cached as an unmodifiable empty list. Matching lists are the index's own, so
    // callers must not modify any returned list.
    List<DataRow> match = index.get(value);
    if (match == null) {
      match = Collections.emptyList();
      index.put(value, match);
    }
    return match;
  }

}
