package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.engine.EntityInstance;

/**
 * Batch session item. Binding of a particular instance to the same row that caused it to be loaded into the session.
 */
public class InstanceBindingItem {
  
  /**
   * Loaded instance
   */
  private final EntityInstance instance;
  /**
   * The row which caused the instance to become loaded into the session
   */
  private final DataRow row;
  
  /**
   * Create a new batch session item, binding an instance to a row
   * @param instance the loaded instance
   * @param row the row which caused the instance to be loaded
   */
  public InstanceBindingItem(EntityInstance instance, DataRow row) {
    // Both fields are final, so a binding never changes after it is created.
    this.instance = instance;
    this.row = row;
  }

  /**
   * @return the instance from the batch session item
   */
  public EntityInstance getInstance() {
    return instance;
  }

  /**
   * @return the row which caused the instance to be loaded into the session
   */
  public DataRow getRow() {
    return row;
  }
}
