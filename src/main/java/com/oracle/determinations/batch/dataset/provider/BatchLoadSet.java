/*
 * Groups the instances of one entity, loaded from one table, whose contained data is still to be
 * loaded. The three lists are parallel, so index i in each refers to the same instance.
 */
package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.engine.EntityInstance;

import java.util.ArrayList;
import java.util.List;

public class BatchLoadSet {
  
  public final DataTable table;
  
  public final String entityName;
  
  public final List<EntityInstance> insts;
  
  public final List<Case> bindings;
  
  public final List<DataRow> rows;
  
  /**
   * Starts with empty lists that callers append to in step.
   */
  public BatchLoadSet(String entityName, DataTable table) {
    this.entityName = entityName;
    this.table = table;
    this.insts = new ArrayList<>();
    this.bindings = new ArrayList<>();
    this.rows = new ArrayList<>();
  }
}
