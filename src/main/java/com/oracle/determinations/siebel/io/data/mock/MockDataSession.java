/*
 * Acts as the root of the mock object tree, holding one MockDataObjectInstance of type "global"
 * under which every other root-level object is kept. Calls for the "global" type are answered by
 * that instance itself, while calls for other types are forwarded to it, so creation, lookup and
 * completeness of root-level objects all live in the global instance's maps. Most calls print a
 * trace line, and every instance reads the repository from this session through getRepositoryIO.
 */
package com.oracle.determinations.siebel.io.data.mock;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MockDataSession implements DataSession {
  /**
   * Built per session in the constructor, unlike the static formats of the instance classes.
   */
  private MessageFormat createObjectMessage;
  private MessageFormat getObjectMessage;
  private MessageFormat findObjectMessage;
  private MessageFormat isCompleteMessage;
  private MessageFormat markCompleteMessage;

  private MockDataObjectInstance m_GlobalInstance;
  private RepositoryIO m_ReposIO;

  /**
   * Creates a new MockDataSession object.
   */
  public MockDataSession(RepositoryIO reposIO) {
    createObjectMessage = new MessageFormat("Calling createRootObjectInstance with type {0}");
    getObjectMessage = new MessageFormat("Calling getRootObjectInstances with type {0}");
    findObjectMessage = new MessageFormat("Calling findObjectInstance with type {0}, identifier {1}");
    isCompleteMessage = new MessageFormat("Calling isComplete with type {0}");
    markCompleteMessage = new MessageFormat("Calling markComplete with type {0}");
    // Assigned before the global instance is built, since that constructor reads the repository
    // from this session.
    m_ReposIO = reposIO;
    m_GlobalInstance = new MockDataObjectInstance(this, "global");
    // Prints a setIdentifier trace line during construction.
    m_GlobalInstance.setIdentifier("global");
  }

  /**
   * Returns the repository this session was created with.
   *
   * @return The repository.
   */
  public RepositoryIO getRepositoryIO() {
    return m_ReposIO;
  }

  /**
   * Asking for "global" returns the one existing instance rather than a new one; any other type
   * becomes a new child of the global instance.
   */
  public DataObjectInstance createChildObjectInstance(String objType) {
    System.out.println(createObjectMessage.format(new Object[] { objType }));

    // Create object.
    if ("global".equals(objType))
      return m_GlobalInstance;
    else
      return m_GlobalInstance.createChildObjectInstance(objType);
  }

  /**
   * Mock implementation of method that allows the importer to set
   * complete root instances without parse operations in between.
   *
   * @param instance   The root-level child.
   */
  public void addRootObjectInstance(MockDataObjectInstance instance) {
    String type = instance.getInstanceType();

    // A "global" instance replaces the current one, leaving behind everything the previous global
    // instance held; the instance is then filed under its type in the current global instance.
    if ("global".equals(type))
      m_GlobalInstance = instance;

    m_GlobalInstance.addObjectInstance(instance);
  }

  /**
   * Any id matches for "global"; other types are searched among the global instance's children of
   * that type by exact identifier, and the first match wins.
   */
  public DataObjectInstance findObjectInstance(String objType,
                                               String id) {
    System.out.println(findObjectMessage.format(new Object[] { objType, id }));

    // Global object?
    if ("global".equals(objType))
      return m_GlobalInstance;

    // Search list for object.
    List l = m_GlobalInstance.getChildObjectInstances(objType);

    if (l == null)
      return null;

    for (Iterator iter = l.iterator(); iter.hasNext(); ) {
      DataObjectInstance obj = (DataObjectInstance)iter.next();

      if (id.equals(obj.getIdentifier()))
        return obj;
    } // end 'for' loop

    return null;
  }

  public boolean isRoot() {
    return true;
  }

  /**
   * Ignored for "global"; for other types only a true flag has any effect, through the global
   * instance's markComplete.
   */
  public void markComplete(String objType,
                           boolean complete) {
    System.out.println(markCompleteMessage.format(new Object[] { objType }));

    if ("global".equals(objType))
      return;

    m_GlobalInstance.markComplete(objType, complete);
  }

  /**
   * Wraps the global instance in a one-element list; other types can return null when the global
   * instance has no key for them.
   */
  public List getChildObjectInstances(String objType) {
    System.out.println(getObjectMessage.format(new Object[] { objType }));

    if ("global".equals(objType))
      return Collections.singletonList(m_GlobalInstance);

    return m_GlobalInstance.getChildObjectInstances(objType);
  }

  /**
   * "global" is complete for every call; other types are complete once the global instance holds a
   * key for them.
   */
  public boolean isComplete(String objType) {
    System.out.println(isCompleteMessage.format(new Object[] { objType }));
    return ("global".equals(objType) || m_GlobalInstance.isComplete(objType));
  }
}
