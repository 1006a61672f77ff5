package com.oracle.determinations.siebel.io.data.mapping;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Session for mapping data, stored in memory.
 *
 */
public final class MappingContainer implements DataSession {
  /**
   * Mappings are kept in insertion order; a lookup returns the first one whose identifier matches.
   */
  private final List m_Mappings = new ArrayList(5);

  /**
   * Creates a new MappingContainer object.
   */
  public MappingContainer() { }

  /**
   * Searches the mappings for an object with the given identifier.  If
   * the type is not the global type, nothing is found.
   *
   * @param objType  The object type
   * @param id       The identifier.
   * @return         The object, or null if none found.
   */
  public DataObjectInstance findObjectInstance(String objType,
                                               String id) {
    // Only the "global" type is held here, so any other type finds nothing. The id must not be
    // null when the type is "global".
    if ("global".equals(objType)) {
      // Search list for object.
      for (Iterator iter = m_Mappings.iterator(); iter.hasNext(); ) {
        DataObjectInstance obj = (DataObjectInstance)iter.next();

        if (id.equals(obj.getIdentifier()))
          return obj;
      } // end 'for' loop
    } // end 'if' global

    return null;
  }

  /**
   * Adds a mapping (buffered export) object to the session.
   *
   * @param mappingObj The mapping object.
   */
  public void addMapping(MappingData mappingObj) {
    m_Mappings.add(mappingObj);
  }

  /**
   * Returns all the mapping objects.
   *
   * @return The mappings.
   */
  public List getMappings() {
    return Collections.unmodifiableList(m_Mappings);
  }

  /**
   * Remove all mappings from the container.
   */
  public void clearMappings() {
    m_Mappings.clear();
  }

  /**
   * Each call adds a new mapping, so repeated calls for "global" accumulate rather than reuse one.
   */
  public DataObjectInstance createChildObjectInstance(String objType) {
    if ("global".equals(objType)) {
      MappingData mapping = new MappingData(this);

      m_Mappings.add(mapping);

      return mapping;
    }

    return null;
  }

  public boolean isRoot() {
    return true;
  }

  public void markComplete(String objType,
                           boolean complete) {
    // No-op.
  }

  public List getChildObjectInstances(String objType) {
    if ("global".equals(objType))
      return Collections.unmodifiableList(m_Mappings);

    return Collections.EMPTY_LIST;
  }

  /**
   * "global" always reads as complete, since markComplete above stores nothing.
   */
  public boolean isComplete(String objType) {
    return "global".equals(objType);
  }
}
