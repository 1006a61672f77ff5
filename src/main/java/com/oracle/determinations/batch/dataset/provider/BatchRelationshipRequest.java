package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.engine.EntityInstance;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Batch relationship request. Contains the necessary data to provide the end-points for a set of relationship instances corresponding to the mapping
 * definition contained in the set.
 * Each request represents the source data for instances of the relationship, but relative to a particular target table.
 */
public class BatchRelationshipRequest {
  private final static Logger LOGGER = LogManager.getLogger(BatchRelationshipRequest.class);
  /**
   * Relationship metadata, including the target table.
   */
  public final DataMappingRelationship reln;
  /**
   * Rows from the source table that imply the relationship with the target table
   */
  public final List<DataRow> rows;
  /**
   * Instances from the source entity that correspond to the rows in {@link #rows}
   */
  public final List<EntityInstance> instances;
  /**
   * Case bindings of the session containing the instances in {@link #instances}
   */
  public final List<Case> bindings;

  /**
   * Create a new relationship request.
   * @param reln the relationship metadata, including the target table
   * @param rows rows from the source table implying the relationship with the target table
   * @param instances instances from the source entity corresponding to the source rows in {@link #rows}
   * @param bindings case bindings for the session containing the instances corresponding to the rows
   */
  public BatchRelationshipRequest(DataMappingRelationship reln, List<DataRow> rows, List<EntityInstance> instances, List<Case> bindings) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Creating new batch relationship request: reln=" + reln.getName() + ", #rows=" + rows.size());
    }
    // The lists are stored as given, not copied. BatchLoader reads them by a shared index:
    // rows.get(i), instances.get(i) and bindings.get(i) describe the same source instance, so the
    // three lists must be equal in length.
    this.reln = reln;
    this.rows = rows;
    this.instances = instances;
    this.bindings = bindings;
  }
}
