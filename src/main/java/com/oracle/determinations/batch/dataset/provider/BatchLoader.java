/*
 * Resolves mapped relationships in batches. Source rows and instances are queued per target table,
 * and each table's end-point rows are then fetched with bulk lookups rather than row by row. For
 * each queued source row the loader reuses a bound target instance or creates one, creating any
 * missing ancestors along the containment chain first, and sets the relationship on the source
 * instance. Newly created instances are collected into load sets keyed by entity and table. Once a
 * table's requests are resolved, these sets are handed back to the set binder so their contained
 * data can be loaded.
 */
package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.dataset.DataCache;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.event.CaseEvent;
import com.oracle.determinations.batch.exceptions.DataException;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.EngineUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchLoader {
  
  private final static Logger log = LogManager.getLogger(BatchLoader.class);

  /**
   * The metadata set containing the data sources and mapping definitions.
   */
  MetaData set;

  /**
   * Requests for loading target relationship end points. The key is the target table.
   */
  Map<DataTable, List<BatchRelationshipRequest>> tableRelationshipRequests;

  /**
   * Supplies the rulebase and binds and loads the attributes of each instance this loader creates.
   * It is also given this loader when contained instances are loaded.
   */
  private SetBinder binder;

  /**
   * Created instances waiting for their contained data, keyed by entity name and table source. The
   * map is emptied by loadInstances.
   */
  private Map<String, BatchLoadSet> deferredLoadSets;

  /**
   * Create a new batch loader.
   * 
   * @param set
   *          the set of mappings, data sources and metadata
   * @param binder
   *          the set binder managing this batch loader
   */
  public BatchLoader(MetaData set, SetBinder binder) {
    if (log.isDebugEnabled()) {
      log.debug("Initialising new batch loader");
    }
    this.set = set;
    this.binder = binder;
    this.tableRelationshipRequests = new HashMap<>();
    this.deferredLoadSets = new HashMap<>();
  }

  /**
   * Add a new relationship request to the batch loader. Each request identifies the mapped relationship and the source data implying the relationship.
   * 
   * @param relationshipMapping
   *          relationship mapping defining the relationship
   * @param sourceRowList
   *          rows from the source table that imply the relationship
   * @param sourceInstances
   *          instances from the source entity corresponding to the rows in <code>sourceRowList</code>
   * @param bindings
   *          the case bindings of the session containing the source instances
   */
  public void addRelationshipInstance(DataMappingRelationship relationshipMapping, List<DataRow> sourceRowList, List<EntityInstance> sourceInstances, List<Case> bindings) {
    if (log.isDebugEnabled()) {
      log.debug("Adding relationship instance: reln=" + relationshipMapping.getName() + ", targetTable=" + relationshipMapping.getTargetTable() + ", #rows="
          + sourceRowList.size() + ", #instances=" + sourceInstances.size() + ", #bindings=" + bindings.size());
    }
    // A request with no rows would add nothing, so it is dropped even before the target table is
    // checked.
    if (sourceRowList.size() == 0) {
      if (log.isDebugEnabled()) {
        log.debug("Relationship request not added as there are no associated rows");
      }
      return;
    }
    // Requests are grouped by the resolved target table, so every relationship pointing at one
    // table shares a single bulk lookup.
    DataTable targetTable = this.set.getTableBySource(relationshipMapping.getTargetTable());
    if (targetTable == null) {
      throw new DataException("The target table='" + relationshipMapping.getTargetTable() + "' for the relationship='" + relationshipMapping.getName()
          + "' does not exist in the metadata. Check data sources and/or configuration file.");
    }
    List<BatchRelationshipRequest> requests = this.tableRelationshipRequests.get(targetTable);
    if (requests == null) {
      requests = new ArrayList<>();
      this.tableRelationshipRequests.put(targetTable, requests);
    }
    requests.add(new BatchRelationshipRequest(relationshipMapping, sourceRowList, sourceInstances, bindings));
  }

  /**
   * Process all the requests and resolve the relationship end points.
   * 
   * @param dataInterface
   *          an open connection the associated data source
   */
  public void process(DataInterface dataInterface) {
    if (log.isDebugEnabled()) {
      log.debug("Starting batch loader process: #relationships: " + this.tableRelationshipRequests.size());
    }
    // Each table's requests are removed before they are processed, and the map is checked again on
    // every pass. Any request added while a table is being processed is therefore handled by a
    // later pass. The order of tables follows the HashMap and is not fixed.
    while (!this.tableRelationshipRequests.isEmpty()) {
      DataTable nextTable = this.tableRelationshipRequests.keySet().iterator().next();
      List<BatchRelationshipRequest> requests = this.tableRelationshipRequests.remove(nextTable);
      processRelationshipReferences(dataInterface, nextTable, requests);
    }
  }

  /**
   * Fetches all rows needed by one target table's requests in up to two stages, each a bulk lookup
   * on sets of key values. The first stage loads intermediate-table rows for many-to-many
   * mappings, and the second loads the target rows. Because the values are held in sets, a
   * duplicate key is requested only once.
   */
  private RelationshipTargetRows loadRelationshipTargetRows(DataInterface conn, DataTable targetTable, List<BatchRelationshipRequest> requests) {
    if (log.isDebugEnabled()) {
      log.debug("Loading relationship target rows: targetTable=" + targetTable.getSource());
    }
    Map<String, Map<DataTableColumn, Set<Object>>> intermediateRequests = new HashMap<>();
    Map<String, IndexedDataRows> intermediateData = new HashMap<>();
    for (BatchRelationshipRequest relationshipRequest : requests) {
      DataMappingRelationship relationshipMapping = relationshipRequest.reln;
      // Only many-to-many mappings need the intermediate stage; direct mappings are handled in the
      // second loop.
      if (!relationshipMapping.isManyToMany()) {
        continue;
      }
      String intermediateTableName = relationshipMapping.getInterTable();
      DataTable intermediateTable = this.set.getTableBySource(intermediateTableName);
      if (log.isDebugEnabled()) {
        log.debug(
            "Preparing requests for m:n relationship: reln=" + relationshipMapping.getName() + ", targetTable=" + targetTable.getSource() + ", sourceTable="
                + relationshipMapping.getSourceTable() + ", interTable=" + intermediateTableName);
      }

      Map<DataTableColumn, Set<Object>> intermediateRequestMap;
      if (intermediateRequests.containsKey(intermediateTableName)) {
        intermediateRequestMap = intermediateRequests.get(intermediateTableName);
      } else {
        intermediateRequestMap = new HashMap<>();
        intermediateRequests.put(intermediateTableName, intermediateRequestMap);
      }

      // Each source row's source-key value is matched against the intermediate table's
      // inter-source-key column. Relationships that use the same intermediate table and column
      // merge their values into one set.
      DataTableColumn intermediateTargetColumn = intermediateTable.getColumnByName(relationshipMapping.getInterSourceKey());
      Set<Object> requestedValues;
      if (intermediateRequestMap.containsKey(intermediateTargetColumn)) {
        requestedValues = intermediateRequestMap.get(intermediateTargetColumn);
      } else {
        requestedValues = new HashSet<>();
        intermediateRequestMap.put(intermediateTargetColumn, requestedValues);
      }
      for (DataRow row : relationshipRequest.rows) {
        if (log.isDebugEnabled()) {
          log.debug("Reading target field key: targetTable=" + targetTable.getSource() + ", rowTable=" + row.getTable().getSource() + ", rowKey=" + row.buildRowKey()
              + ", sourceKey=" + relationshipMapping.getSourceKey());
        }
        Object targetValue = row.getField(relationshipMapping.getSourceKey());
        requestedValues.add(targetValue);
      }
    }

    if (intermediateRequests.size() > 0) {
      for (String interTableName : intermediateRequests.keySet()) {
        if (log.isDebugEnabled()) {
          log.debug("Loading intermediate table rows for m:n relationship: interTableName=" + interTableName);
        }
        DataTable interTable = this.set.getTableBySource(interTableName);
        // Runs one query per intermediate table, then indexes the rows in memory so the second
        // loop can find them by value without another query.
        List<DataRow> rows = conn.lookupMultiRows(interTable, intermediateRequests.get(interTableName));
        IndexedDataRows data = new IndexedDataRows(rows);
        intermediateData.put(interTableName, data);
      }
    }
    
    Map<DataTableColumn, Set<Object>> columnValues = new HashMap<>();
    for (BatchRelationshipRequest req : requests) {
      DataMappingRelationship relationshipMapping = req.reln;
      if (log.isDebugEnabled()) {
        log.debug("Retrieving requested values for relationship: name=" + relationshipMapping.getName());
      }
      // Relationships that share a target key column share one value set, so the column is queried
      // once for all of them.
      DataTableColumn targetColumn = targetTable.getColumnByName(relationshipMapping.getTargetKey());
      Set<Object> requestedValues = columnValues.get(targetColumn);
      if (requestedValues == null) {
        requestedValues = new HashSet<>();
        columnValues.put(targetColumn, requestedValues);
      }
      for (DataRow row : req.rows) {
        Object targetValue = row.getField(relationshipMapping.getSourceKey());
        // For m:n, the target keys come from the intermediate rows. For example, a source key of 7
        // finds the intermediate rows whose inter-source-key is 7, and their inter-target-key
        // values, say 10 and 11, are requested from the target table. A direct mapping requests
        // the source key value itself.
        if (relationshipMapping.isManyToMany()) {
          IndexedDataRows data = intermediateData.get(relationshipMapping.getInterTable());
          List<DataRow> rows = data.lookup(relationshipMapping.getInterSourceKey(), targetValue);
          if (rows != null) {
            for (DataRow ir : rows) {
              requestedValues.add(ir.getField(relationshipMapping.getInterTargetKey()));
            }
          }
        } else {
          requestedValues.add(targetValue);
        }
      }
    }
    List<DataRow> targetRows = conn.lookupMultiRows(targetTable, columnValues);
    if (log.isDebugEnabled()) {
      log.debug("Loading of relationship target rows complete: rows loaded=" + targetRows.size());
    }
    return new RelationshipTargetRows(targetRows, intermediateData);
  }

  /**
   * Resolves every queued request for one target table. It loads the target rows, prefetches the
   * rows of their ancestors into a cache that lasts for this call only, then binds or creates
   * target instances for each source row and sets the relationship. The new instances are passed
   * to the binder at the end.
   */
  private void processRelationshipReferences(DataInterface conn, DataTable targetTable, List<BatchRelationshipRequest> requests) {
    if (log.isDebugEnabled()) {
      log.debug("Processing relationship references: targetTable=" + targetTable.getSource());
    }
    RelationshipTargetRows targetRows = loadRelationshipTargetRows(conn, targetTable, requests);

    Rulebase rulebase = this.binder.getRulebase();
    DataCache dataCache = new DataCache();
    Set<String> cachedParents = new HashSet<>();
    // Ancestor rows are prefetched once per target entity, and this must run before the loop
    // below, because entityInstanceParent reads parent rows only from this cache. An entity
    // unknown to the rulebase is marked as done and skipped, and its rows are skipped again when
    // instances are created.
    for (BatchRelationshipRequest req : requests) {
      String targetEntity = req.reln.getTargetEntity();
      if (!cachedParents.contains(targetEntity)) {
        if (log.isDebugEnabled()) {
          log.debug("Preparing parent rows for relationship request: " + req.reln.getName() + "(targetEntity=" + targetEntity + ")");
        }
        cachedParents.add(targetEntity);
        Entity entity = rulebase.getEntity(targetEntity);
        if (entity == null) {
          continue;
        }
        suckParentInstances(conn, dataCache, targetEntity, targetTable, targetRows.rows);
      }
    }

    /*
     * process the new bindings and relationship instances
     */

    for (BatchRelationshipRequest req : requests) {
      DataMappingRelationship reln = req.reln;

      /* fields containing key for request rows */
      targetTable.getColumnByName(reln.getTargetKey());

      // A request's rows, instances and bindings lists are parallel: index ridx gives the source
      // row, its source instance and its case.
      for (int ridx = 0; ridx < req.rows.size(); ridx++) {
        DataRow row = req.rows.get(ridx);
        Object targetValue = row.getField(req.reln.getSourceKey());
        // An uncertain source key gives the source instance an empty list of targets, with no
        // lookup.
        if (targetValue == Uncertain.INSTANCE) {
          EntityInstance sourceInstance = req.instances.get(ridx);
          Relationship rel = sourceInstance.getSession().getRulebase().getRelationship(req.reln.getName(), req.reln.getSourceEntity());
          rel.setInstance(sourceInstance, new ArrayList<EntityInstance>());
        } else {
          Case c = req.bindings.get(ridx);
          Session session = c.getSession();
          List<EntityInstance> targetInstances = new ArrayList<>();
          List<DataRow> resultRows = targetRows.lookup(this.set, reln, targetValue);
          // A missing target row is an error only for direct mappings; for m:n an empty result is
          // simply an empty relationship. The relationship is still set below in both cases.
          if (resultRows.isEmpty() && !reln.isManyToMany()) {
            CaseEvent event = new CaseEvent("error",
                "The target entity '" + reln.getTargetEntity() + "' with id '" + targetValue + "' in relationship '" + reln.getName() + "' does not exist.");
            c.addErrorEvent(event);
          }
          for (DataRow resultRow : resultRows) {
            // A row already bound in this case reuses its instance, so a target shared by several
            // source rows is created only once per case.
            EntityInstance rowInstance = c.lookupBinding(targetTable, resultRow);
            if (rowInstance == null) {
              Entity targetEntity = rulebase.getEntity(reln.getTargetEntity());
              if (targetEntity == null) {
                continue;
              }

              // For a global target entity no instance is created, and the reference is recorded
              // as an error on the case instead.
              if (targetEntity.isGlobal()) {
                String message = "Cannot resolve relationship '" + reln.getName() + "'. Contained instances of '" + reln.getSourceEntity()
                    + " have relationship reference to case with global id '" + resultRow.buildRowKey() + "'";
                CaseEvent event = new CaseEvent("error", message);
                c.addErrorEvent(event);
              } else {
                String entityName = req.reln.getTargetEntity();
                EntityInstance parentInstance = entityInstanceParent(c, entityName, targetTable, resultRow, dataCache);
                // Any error already on the case stops the instance from being created. This
                // includes an error from an earlier row, or one recorded by entityInstanceParent
                // when it returns null.
                if (!c.hasErrors()) {
                  Entity e = session.getRulebase().getEntity(entityName);
                  rowInstance = EngineUtil.createEntityInstance(session, e, parentInstance, resultRow.buildRowKey());
                  targetInstances.add(rowInstance);
                  if (log.isDebugEnabled()) {
                    log.debug("Created instance of entity " + e.getName() + " for rowKey " + resultRow.buildRowKey());
                  }
                  this.binder.bindAndloadAttributes(entityName, rowInstance, targetTable, resultRow, c);
                  // Queues the new instance so that its contained instances are loaded in one
                  // batch after this table's requests, not one at a time.
                  markLoadInstance(entityName, rowInstance, targetTable, resultRow, c);
                }
              }
            } else {
              targetInstances.add(rowInstance);
            }
          }
          EntityInstance sourceInstance = req.instances.get(ridx);
          Relationship rel = rulebase.getRelationship(req.reln.getName(), req.reln.getSourceEntity());
          // The relationship is set even when targetInstances is empty, or when some target rows
          // were skipped or failed.
          rel.setInstance(sourceInstance, targetInstances);
        }
      }
    }
    loadInstances(conn);
  }

  private void markLoadInstance(String entityName, EntityInstance instance, DataTable table, DataRow row, Case bindings) {
    // For example, entity "child" from table source "CHILD" gives the key "child/CHILD". There is
    // one set per entity and table pair, and the three lists are appended to in step.
    String key = entityName + "/" + table.getSource();
    BatchLoadSet loadSet = this.deferredLoadSets.get(key);
    if (loadSet == null) {
      loadSet = new BatchLoadSet(entityName, table);
      this.deferredLoadSets.put(key, loadSet);
    }
    loadSet.insts.add(instance);
    loadSet.bindings.add(bindings);
    loadSet.rows.add(row);
  }

  /**
   * Each set is removed before it is passed to the binder, and the map is checked again on every
   * pass. Any set added while the binder is working is therefore also loaded before this method
   * returns.
   */
  private void loadInstances(DataInterface conn) {
    while (!this.deferredLoadSets.isEmpty()) {
      String loadSetKey = this.deferredLoadSets.keySet().iterator().next();
      BatchLoadSet loadSet = this.deferredLoadSets.remove(loadSetKey);
      this.binder.loadContainedInstances(conn, loadSet.entityName, loadSet.insts, loadSet.table, loadSet.rows, loadSet.bindings, this);
    }
  }

  /**
   * Scans every table's mapping relationships for a containment mapping whose target table and
   * target entity both match. The first match is returned, and null means no such mapping exists.
   * The scan is linear and is repeated on each call.
   */
  DataMappingRelationship getContainmentMappingRelationship(String entityName, DataTable table) {
    for (DataTable srcTable : this.set.getAllTables()) {
      for (DataMappingRelationship maprel : srcTable.getDataMappingRelationships()) {
        if (maprel.isContainment() && maprel.getTargetTable().equals(table.getSource()) && maprel.getTargetEntity().equals(entityName)) {
          if (log.isDebugEnabled()) {
            log.debug("Found containment relationship: entityName=" + entityName + ", table=" + table.getSource() + ", reln=" + maprel.getName());
          }
          return maprel;
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("No containment relationship found: entityName=" + entityName + ", table=" + table.getSource());
    }
    return null;
  }

  /**
   * Finds or creates the parent instance for a row of entityName by walking up the containment
   * mappings. The parent rows must already be in dataCache, as filled by suckParentInstances. It
   * returns null only after recording an error on the case.
   */
  private EntityInstance entityInstanceParent(Case c, String entityName, DataTable table, DataRow row, DataCache dataCache) {
    Rulebase rulebase = this.binder.getRulebase();
    Entity entity = rulebase.getEntity(entityName);

    if (log.isDebugEnabled()) {
      log.debug("Resolving parent instance for entity: entityName=" + entityName);
    }
    DataMappingRelationship maprel = getContainmentMappingRelationship(entityName, table);

    // Without a containment mapping, the parent can only be the session's global instance, and
    // only when the rulebase's containing relationship starts at a global entity. Any other case
    // is a mapping error.
    if (maprel == null) {
      if (entity.getContainingRelationship().getSourceEntity().isGlobal()) {
        EntityInstance global = c.getSession().getGlobalEntityInstance();
        return global;
      }
      throw new DataException("No containment relationship found: entityName=" + entityName + ", table=" + table.getSource());
    } else {
      // The row's target-key field holds the parent's key, which is looked up in the source-key
      // column of the parent table.
      Object parentKey = row.getField(maprel.getTargetKey());
      DataTable parentTable = this.set.getTableBySource(maprel.getSourceTable());
      String parentField = maprel.getSourceKey();
      DataRow parentRow = dataCache.getRow(parentTable, parentField, parentKey);
      String parentEntityName = maprel.getSourceEntity();
      EntityInstance parentInstance = c.lookupBinding(parentTable, parentRow);

      // For an unbound parent named global: if the case already has a global id, an error is
      // recorded and null is returned. Otherwise the session's global instance is bound to the
      // parent row and returned.
      if (parentInstance == null && parentEntityName.equals("global")) {
        if (c.hasGlobalId()) {
          String message = "Instance of entity '" + entityName + "' with key '" + table.buildRowKey(row) + "' is contained by case with global id '"
              + c.getGlobalId() + "'";
          CaseEvent event = new CaseEvent("error", message);
          c.addErrorEvent(event);
          return null;
        }
        EntityInstance global = c.getSession().getGlobalEntityInstance();
        c.bind(global, parentRow);
        return global;
      } else if (parentInstance != null) {
        return parentInstance;
      } else {
        // An unbound, non-global parent is created only after its own parent has been resolved
        // recursively, so the chain is built from the top down. It is then queued for loading like
        // any target instance.
        EntityInstance containingInstance = entityInstanceParent(c, parentEntityName, parentTable, parentRow, dataCache);
        Entity parentEntity = rulebase.getEntity(parentEntityName);
        parentInstance = EngineUtil.createEntityInstance(c.getSession(), parentEntity, containingInstance, parentRow.buildRowKey());
        this.binder.bindAndloadAttributes(parentEntityName, parentInstance, parentTable, parentRow, c);
        markLoadInstance(parentEntityName, parentInstance, parentTable, parentRow, c);
        return parentInstance;
      }
    }
  }

  /**
   * Prefetches the rows at every ancestor level of entityName into the cache, with one bulk query
   * per level. Recursion stops at the rulebase's global entity, or at an entity whose unmapped
   * container is global. Any other unmapped containment throws.
   */
  private void suckParentInstances(DataInterface conn, DataCache cache, String entityName, DataTable table, List<DataRow> rows) {
    Rulebase rulebase = this.binder.getRulebase();
    Entity entity = rulebase.getEntity(entityName);
    if (entity == rulebase.getGlobalEntity()) {
      if (log.isDebugEnabled()) {
        log.debug("Loading parent instances: Nothing to load as " + entityName + " is a top-level, global entity in rulebase");
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Loading parent instances: entityName=" + entityName + ", tableName=" + table.getSource() + ", #rows=" + rows.size());
      }
      DataMappingRelationship maprel = getContainmentMappingRelationship(entityName, table);

      if (maprel == null) {
        if (entity.getContainingRelationship().getSourceEntity().isGlobal()) {
          log.debug("parent instance is global without explictly mapped containment");
        } else {
          throw new DataException("Missing mapping of containment relationship for " + entityName + ":" + table.getSource());
        }
      } else {
        DataTable parentTable = this.set.getTableBySource(maprel.getSourceTable());
        // The parent rows are those whose source key matches any of the given rows' target-key
        // values.
        List<DataRow> parentRows = conn.lookupMultiRows(parentTable, maprel.getSourceKey(), buildKeys(rows, maprel.getTargetKey()));
        cache.addRows(parentTable, parentRows);
        suckParentInstances(conn, cache, maprel.getSourceEntity(), parentTable, parentRows);
      }
    }
  }

  /**
   * Collects the distinct non-null values of field. For example, values 1, 2, 2 and null give {1,
   * 2}, so each parent is requested once and null is never queried.
   */
  private static Set<Object> buildKeys(List<DataRow> rows, String field) {
    Set<Object> keys = new HashSet<>();
    for (DataRow row : rows) {
      Object v = row.getField(field);
      if (v != null) {
        keys.add(v);
      }
    }
    return keys;
  }
}
