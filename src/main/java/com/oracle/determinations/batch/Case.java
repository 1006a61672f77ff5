package com.oracle.determinations.batch;

import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingItem;
import com.oracle.determinations.batch.event.CaseEvent;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A row/session pairing.
 */
public final class Case {
  private static final Logger LOGGER = LogManager.getLogger(Case.class);
  /** Determinations session. */
  private Session session;
  /** Global case ID. */
  private String globalId;
  /** Error events to log. */
  private List<CaseEvent> errorEvents = new ArrayList<>();
  /** Warning events to log. */
  private List<CaseEvent> warningEvents = new ArrayList<>();
  /** Raw data row for the case. */
  private DataRow dataRow;
  /** Binding maps for the table and row to a spawned instance in the session. */
  private Map<DataTable,List<InstanceBindingItem>> data;
  /** Mapping of row key to binding item. */
  private Map<DataTable, Map<Object, InstanceBindingItem>> tableKeyMap;

  /**
   * Construct from a session and data.
   *
   * @param session - Entity session.
   * @param row - Data.
   */
  public Case(final Session session, final DataRow row) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Initialising new case for single session");
    }
    this.session = session;
    dataRow = row;
    data = new HashMap<>();
    tableKeyMap = new HashMap<>();
  }

  /**
   * Returns the session.
   *
   * @return The session.
   */
  public Session getSession() {
    return session;
  }

  /**
   * Returns the raw data, before the process.
   *
   * @return The raw data, before the process.
   */
  public DataRow getRow() {
    return dataRow;
  }

  /**
   * Returns true if we have been assigned a unique identifier.
   *
   * @return True if we have been assigned a unique identifier.
   */
  public boolean hasGlobalId() {
    return globalId != null;
  }

  /**
   * Returns the unique identifier.
   *
   * @return The unique identifier.
   */
  public String getGlobalId() {
    return globalId;
  }

  /**
   * Set the global case ID.
   *  
   * @param globalId
   *          the global case ID
   */
  public void setGlobalId(final String globalId) {
    // Once set, the ID can be replaced but never cleared, so hasGlobalId stays true.
    if (globalId == null) {
      throw new IllegalArgumentException("cannot set a null globalId");
    }
    this.globalId = globalId;
  }

  /**
   * Adds an error event.
   *
   * @param errorEvent The error event.
   */
  public void addErrorEvent(final CaseEvent errorEvent) {
    errorEvents.add(errorEvent);
  }

  /**
   * Returns true if there are any error events.
   *
   * @return True if there are any error events.
   */
  public boolean hasErrors() {
    return !errorEvents.isEmpty();
  }

  /**
   * Returns the error events.
   *
   * @return The error events.
   */
  public List<CaseEvent> getErrorEvents() {
    // The live list is returned, so a caller that adds to it changes what hasErrors reports.
    return errorEvents;
  }

  /**
   * Adds a warning event.
   *
   * @param warningEvent - The warning event.
   */
  public void addWarningEvent(final CaseEvent warningEvent) {
    warningEvents.add(warningEvent);
  }

  /**
   * Returns true if there are any warning events.
   *
   * @return True if there are any warning events.
   */
  public boolean hasWarnings() {
    return !warningEvents.isEmpty();
  }

  /**
   * Returns the warning events.
   *
   * @return The warning events.
   */
  public List<CaseEvent> getWarningEvents() {
    // The live list is returned, as for error events.
    return warningEvents;
  }

  /**
   * Creates an entity instance binding to a data row.
   *
   * @param inst - Entity instance.
   * @param row - Data row.
   */
  public void bind(final EntityInstance inst, final DataRow row) {
    final DataTable table = row.getTable();

    /* output-only tables cannot have a data row binding, since it was
       inferred */
    if (table.isOutputOnly()) {
      LOGGER.warn("Input data found for inferred entity instance. Will not bind: table="
                   + table.getSource() + ", rowKey=" + row.buildRowKey());
      return;
    }

    addInstanceBindingItem(table, inst, row);
  }

  /**
   * Binds entity instance.
   *
   * @param inst - instance.
   * @param table - table reference for binding.
   * @param idSuffix - The suffix to append to the ID for the entity name.
   */
  public void bind(final EntityInstance inst, final DataTable table, final String idSuffix) {
    /* only output-only tables can be bound without data rows */
    if (!table.isOutputOnly()) {
      LOGGER.warn("Inferred instances found for input data table. Will not bind: table=" + table.getSource());
      return;
    }

    // generate row key to track inferred instance
    String identity = table.getNextInferredID() + idSuffix;
    inst.setName(table.getEntityName() + "-" + identity);

    // instance data maps only to a row key value, which MUST be unique
    final Object[] data = new Object[table.getColumns().size()];
    // Only the primary column is filled and every other column stays null. With entity name
    // person, next inferred ID 7 and suffix _a, the row key is 7_a and the instance is named
    // person-7_a.
    data[table.getPrimaryColumn().getIndex()] = identity;
    DataRow row = new DataRow(table, data, null, null);

    addInstanceBindingItem(table, inst, row);
  }

  /**
   * Builds and inserts instance binding item.
   *
   * @param table - Data table.
   * @param inst - Entity instance.
   * @param row - Data row.
   */
  private void addInstanceBindingItem(final DataTable table,
                                      final EntityInstance inst,
                                      final DataRow row) {
    // The guard skips building the row key and message string when debug is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Binding entity instance: table=" + table.getSource()
                   + ", rowKey=" + row.buildRowKey());
    }

    final InstanceBindingItem item = new InstanceBindingItem(inst, row);

    // Lists and key maps are created on the first binding, so boundTables lists only tables with
    // at least one binding and getBindings returns null for any other table.
    List<InstanceBindingItem> tableBindings = data.get(table);
    if (tableBindings == null) {
      tableBindings = new ArrayList<>();
      data.put(table, tableBindings);
    }
    tableBindings.add(item);

    Map<Object, InstanceBindingItem> keyMap = tableKeyMap.get(table);
    if (keyMap == null) {
      keyMap = new HashMap<>();
      tableKeyMap.put(table, keyMap);
    }
    // A later binding with the same row key replaces the earlier one in this map, while the list
    // above keeps both, so getBindings can return an item that lookupBinding no longer reaches.
    keyMap.put(table.buildRowKey(row), item);
  }

  /**
   * Returns all entity instance binding tables.
   *
   * @return All entity instance tables.
   */
  public Set<DataTable> boundTables() {
    // This is a live view of the bindings map, so later binds show up in it.
    return data.keySet();
  }

  /**
   * Returns all binding items for a data table.
   *
   * @param table - Data table.
   * @return All bindings.
   */
  public List<InstanceBindingItem> getBindings(final DataTable table) {
    return data.get(table);
  }

  /**
   * Returns entity instance binding from a tablular reference and row.
   *
   * @param table - Data table.
   * @param row - Data row.
   * @return Bound instance. Null if not found.
   */
  public EntityInstance lookupBinding(final DataTable table, final DataRow row) {
    // entity instance result
    EntityInstance result = null;

    // A null table or row, or a table that was never bound, yields null rather than an exception.
    if (table != null && row != null) {
      final Map<Object, InstanceBindingItem> keyMap = tableKeyMap.get(table);
      if (keyMap != null) {
        final Object rowKey = table.buildRowKey(row);
        final InstanceBindingItem item = keyMap.get(rowKey);
        if (item != null) {
          result = item.getInstance();
        }
      }
    }

    return result;
  }
}
