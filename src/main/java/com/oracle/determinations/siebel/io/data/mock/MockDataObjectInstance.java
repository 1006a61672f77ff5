/*
 * Builds an in-memory tree of data objects so the import and export code can run against it,
 * printing a trace line for most interface calls. Each instance keeps its fields by name, its
 * children as lists keyed by type, and relationship ids as sets keyed by relationship name.
 * Completeness is not a separate flag: a child type counts as complete once the children map has a
 * key for it, which happens when a child of that type is created or added, or when markComplete is
 * called with true. endFields checks the fields received against the repository component matching
 * this object's type and prints those missing.
 */
package com.oracle.determinations.siebel.io.data.mock;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataModelUtils;
import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;
import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIC;
import com.oracle.determinations.siebel.io.metamodel.RepositoryICField;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MockDataObjectInstance implements DataObjectInstance {
  private static final MessageFormat createFieldMessage;
  private static final MessageFormat createObjectMessage;
  private static final MessageFormat setIdentifierMessage;
  private static final MessageFormat getIdentifierMessage;
  private static final MessageFormat isCompleteMessage;
  private static final MessageFormat markCompleteMessage;
  private static final MessageFormat getSessionMessage;
  private static final MessageFormat getFieldNameMessage;
  private static final MessageFormat associateObjectIdsMessage;
  private static final MessageFormat getObjectIdsMessage;
  private static final MessageFormat childInstancesMessage;

  /**
   * Used by endFields for each repository field that has no instance here.
   */
  private static final MessageFormat missingFieldFormat;

  private final MockDataSession m_Session;
  private final DataObjectContainer m_Parent;
  private final String m_Type;
  /**
   * Placeholder until setIdentifier is called; the session's global instance sets it to "global".
   */
  private String      m_Identifier;
  private RepositoryIO m_ReposIO;
  /**
   * Field id to DataFieldInstance; a second create or add under the same name replaces the earlier
   * instance.
   */
  private Map m_Fields;
  /**
   * Child type name to a List of child instances; a key with an empty list means the type is
   * complete with no children.
   */
  private Map m_ChildObjects;
  /**
   * Relationship name to a Set of ids, so an id added twice is kept once and insertion order is
   * not kept.
   */
  private Map m_RelationshipIds;

  /**
   * Constructor intended for parents that are root elements.
   *
   * @param session The session, which is also the parent.
   * @param type The type name.
   */
  public MockDataObjectInstance(MockDataSession session,
                                String type) {
    m_Session = session;
    m_Type = type;
    m_Identifier = "<unidentified>";
    // Taken from the session at construction; endFields reads the repository components from it.
    m_ReposIO = session.getRepositoryIO();
    m_Fields = new HashMap();
    m_ChildObjects = new HashMap();
    m_RelationshipIds = new HashMap();
    m_Parent = session;
  }

  /**
   * Constructor intended for parents that are not root elements.
   *
   * @param session The session.
   * @param parent The parent object.
   * @param type   The type name.
   */
  public MockDataObjectInstance(MockDataSession session,
                                MockDataObjectInstance parent,
                                String type) {
    m_Session = session;
    m_Type = type;
    m_Identifier = "<unidentified>";
    m_ReposIO = session.getRepositoryIO();
    m_Fields = new HashMap();
    m_ChildObjects = new HashMap();
    m_RelationshipIds = new HashMap();
    // Same state as the root constructor; only the parent differs, so getParent walks up the tree
    // while getSession still reaches the one session.
    m_Parent = parent;
  }

  public DataFieldInstance createFieldInstance(String fieldId,
                                               byte valueType) {
    System.out.println(createFieldMessage.format(new Object[] { fieldId }));

    // Add field instance.
    DataFieldInstance instance = new MockDataFieldInstance(fieldId, valueType);
    m_Fields.put(fieldId, instance);

    return instance;
  }

  public DataObjectInstance createChildObjectInstance(String objType) {
    System.out.println(createObjectMessage.format(new Object[] { objType }));

    // Add to hierarchy as child.
    MockDataObjectInstance instance = new MockDataObjectInstance(m_Session,
                                                                 this,
                                                                 objType);
    // Creating the first child of a type registers its key, so isComplete for that type turns true
    // from then on whether or not markComplete is called.
    List l = (List)m_ChildObjects.get(objType);

    if (l == null) {
      l = new ArrayList();
      m_ChildObjects.put(objType, l);
    }

    l.add(instance);

    return instance;
  }

  /**
   * Registers a sub instance, used from the mock session to add direct
   * root-level children (can be 1..n.)
   *
   * @param instance The instance to register.
   */
  public void addObjectInstance(MockDataObjectInstance instance) {
    // Files the instance under its own type; unlike createChildObjectInstance it does not build
    // the instance, print a trace line or change the instance's parent.
    String type = instance.getInstanceType();
    List instances = (List)m_ChildObjects.get(type);

    if (instances == null) {
      instances = new ArrayList();
      m_ChildObjects.put(type, instances);
    }

    instances.add(instance);
  }

  public DataSession getSession() {
    System.out.println(getSessionMessage.format(new Object[0]));
    return m_Session;
  }

  public DataObjectContainer getParent() {
    return m_Parent;
  }

  public void setIdentifier(String id) {
    System.out.println(setIdentifierMessage.format(new Object[] { id }));
    m_Identifier = id;
  }

  public String getIdentifier() {
    System.out.println(getIdentifierMessage.format(new Object[0]));
    return m_Identifier;
  }

  public void markComplete(String objType,
                           boolean complete) {
    System.out.println(markCompleteMessage.format(new Object[] { objType,
                                                                 Boolean.valueOf(complete) }));
    // Only a true flag on a type with no key yet adds an empty list; false never removes a key, so
    // a type once complete stays complete. Example: markComplete("Contact", false) on a new
    // instance leaves isComplete("Contact") false.
    if (!m_ChildObjects.containsKey(objType) && complete) {
      // Add as complete.
      m_ChildObjects.put(objType, new ArrayList(1));
    }
  }

  public String getInstanceType() {
    return m_Type;
  }

  public void startFields() {
    // Empty.
  }

  public void endFields() {
    // Compare to repository and report missing fields.
    List components = m_ReposIO.getRepositoryComponents();
    // endFields expects the repository to hold a component for this type; the loop takes the first
    // one whose entity name equals m_Type.
    RepositoryIC component = null;

    for (Iterator cIter = components.iterator(); cIter.hasNext(); ) {
      RepositoryIC icComp = (RepositoryIC)cIter.next();

      if (DataModelUtils.getEntityName(icComp).equals(m_Type)) {
        component = icComp;
        break;
      }
    } // end 'for' loop

    // Verify field list.
    List fields = component.getFields();

    System.out.println("Types for " + m_Type);

    for (Iterator fIter = fields.iterator(); fIter.hasNext(); ) {
      RepositoryICField icField = (RepositoryICField)fIter.next();

      // A field counts as present when the attribute name derived by
      // DataModelUtils.getAttributeName is a key in m_Fields, so field ids given to
      // createFieldInstance must follow that naming; fields whose external data type is NONE are
      // never reported.
      if (m_Fields.containsKey(DataModelUtils.getAttributeName(component,
                                                               icField)))
        continue;

      // Check type of field instance.
      if (icField.getExternalDataType() == RepositoryDataType.NONE)
        continue;

      // Report the missing field.
      System.out.println(missingFieldFormat.format(new Object[] { icField.getName() }));
    } // end 'for' loop

    // End field processing.
    System.out.println("-----");
  }

  public DataFieldInstance getFieldInstanceByName(String fieldName) {
    System.out.println(getFieldNameMessage.format(new Object[] { fieldName }));
    // Returns null for names never created or added.
    return (DataFieldInstance)m_Fields.get(fieldName);
  }

  /**
   * Registers a field instance under its name.
   *
   * @param instance The field instance to register.
   */
  public void addFieldInstance(MockDataFieldInstance instance) {
    m_Fields.put(instance.getName(), instance);
  }

  public int getFieldCount() {
    return m_Fields.size();
  }

  /**
   * Returns null, not an empty list, for a type with no key; a type marked complete without
   * children gives an empty list.
   */
  public List getChildObjectInstances(String objType) {
    System.out.println(childInstancesMessage.format(new Object[] { objType }));
    List l = (List)m_ChildObjects.get(objType);

    if (l == null)
      return null;
    else
      return Collections.unmodifiableList(l);
  }

  /**
   * Live key set of the children map, which also counts types marked complete without children.
   */
  public Collection getChildObjectTypes() {
    return m_ChildObjects.keySet();
  }

  public int getChildTypeCount() {
    return m_ChildObjects.size();
  }

  public boolean isComplete(String childType) {
    System.out.println(isCompleteMessage.format(new Object[] { childType }));
    return m_ChildObjects.containsKey(childType);
  }

  /**
   * Traces only the relationship name, not the ids; ids from repeated calls accumulate into one
   * set per relationship.
   */
  public void associateObjectIdsByRelationship(String relationshipType,
                                               List objectIds) {
    System.out.println(associateObjectIdsMessage.format(new Object[] { relationshipType }));
    Set ids = (Set)m_RelationshipIds.get(relationshipType);

    if (ids == null) {
      ids = new HashSet();
      m_RelationshipIds.put(relationshipType, ids);
    }

    ids.addAll(objectIds);
  }

  public Collection getObjectIdsByRelationship(String relationshipType) {
    System.out.println(getObjectIdsMessage.format(new Object[] { relationshipType }));
    Set ids = (Set)m_RelationshipIds.get(relationshipType);

    // An empty set for an unknown relationship, otherwise a read-only view, so ids associated
    // later show through a view already returned.
    if (ids == null)
      return Collections.EMPTY_SET;
    else
      return Collections.unmodifiableCollection(ids);
  }

  /**
   * Reports false even for the session's global instance; only the session reports itself as root.
   */
  public boolean isRoot() {
    return false;
  }

  static {
    createFieldMessage = new MessageFormat("Calling createFieldInstance with fieldId {0}");
    createObjectMessage = new MessageFormat("Calling createChildObjectInstance with type {0}");
    setIdentifierMessage = new MessageFormat("Calling setIdentifier with id {0}");
    getIdentifierMessage = new MessageFormat("Calling setIdentifier");
    isCompleteMessage = new MessageFormat("Calling isComplete with type {0}");
    markCompleteMessage = new MessageFormat("Calling markComplete with type {0} set to {1}");
    getSessionMessage = new MessageFormat("Calling getSession");
    getFieldNameMessage = new MessageFormat("Calling getFieldByName with name {0}");
    associateObjectIdsMessage = new MessageFormat("Calling associateObjectIdsByRelationship with relationship {0}");
    getObjectIdsMessage = new MessageFormat("Calling getObjectIds with relationship {0}");
    childInstancesMessage = new MessageFormat("Calling getChildInstances with type {0}");

    missingFieldFormat = new MessageFormat("Missing field: {0}");
  }
}
