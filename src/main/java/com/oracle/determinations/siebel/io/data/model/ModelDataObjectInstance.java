/*
 * Represents one node in an in-memory object tree. Each instance holds its fields by name, its
 * children grouped by type, a set of child types marked complete, and sets of related object ids
 * keyed by relationship name. createChildObjectInstance links each new child under this instance
 * and registers it with the shared ModelDataSession, so the session can also find that child by
 * type. The constructor gives each instance a random identifier, which setIdentifier can replace.
 * The migration methods read and write fields on the parent instance, not on this one.
 */
package com.oracle.determinations.siebel.io.data.model;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;
import com.oracle.determinations.siebel.io.data.MigratableDataInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple data model instance for the siebel integration object instance.
 */
public final class ModelDataObjectInstance implements DataObjectInstance, MigratableDataInstance
  {
  /**
   * Builds a top-level instance whose parent is the session itself. isRoot still reports false,
   * and the migration methods cannot reach a parent object. This constructor does not register the
   * instance with the session.
   */
  public ModelDataObjectInstance(ModelDataSession session, String type)
    {
    m_Session = session;
    m_Type = type;

    m_Fields = new HashMap();
    m_ChildObjects = new HashMap();

    m_RelationshipIds = new HashMap();
    m_ChildComplete = new HashSet();

    m_Identifier = session.nextGUID();

    m_Parent = session;
    }


  /**
   * createChildObjectInstance calls this constructor and then registers the new child.
   */
  public ModelDataObjectInstance(ModelDataSession session, ModelDataObjectInstance parent, String type)
    {
    m_Session = session;
    m_Type = type;

    m_Fields = new HashMap();
    m_ChildObjects = new HashMap();

    m_RelationshipIds = new HashMap();
    m_ChildComplete = new HashSet();

    m_Identifier = session.nextGUID();

    m_Parent = parent;
    }


  public DataSession getSession()
    {
    return m_Session;
    }

  public DataObjectContainer getParent()
    {
    return m_Parent;
    }


  public void setIdentifier(String id)
    {
    // A null or empty id is rejected and the current identifier is left as it was.
    if ((id == null) || (id.length() == 0))
      {
      throw new IllegalArgumentException();
      }

    m_Identifier = id;
    }

  public String getIdentifier()
    {
    return m_Identifier;
    }


  public DataFieldInstance createFieldInstance(String fieldId, byte valueType)
    {
    DataFieldInstance instance = new ModelDataFieldInstance(fieldId, valueType);
    // A second field with the same id replaces the first in the map, so getFieldInstanceByName
    // returns only the latest one.
    m_Fields.put(fieldId, instance);
    return instance;
    }


  /**
   * Both markers do nothing in this model, so fields can be created without calling them.
   */
  public void startFields()
    {
    }

  public void endFields()
    {
    }


  public DataFieldInstance getFieldInstanceByName(String name)
    {
    return (DataFieldInstance) m_Fields.get(name);
    }

  public Collection getFields()
    {
    Collection c = m_Fields.values();
    if (c == null)
      {
      return Collections.emptySet();
      }
    // The read-only view still shows fields that are added later.
    return Collections.unmodifiableCollection(c);
    }


  public DataObjectInstance createChildObjectInstance(String type)
    {
    ModelDataObjectInstance objectInstance = new ModelDataObjectInstance(m_Session, this, type);

    // Children are kept per type in the order they were created, and the list for a type is made
    // the first time that type is used.
    List childList = (List) m_ChildObjects.get(type);
    if (childList == null)
      {
      childList = new ArrayList();
      m_ChildObjects.put(type, childList);
      }
    childList.add(objectInstance);

    // Registering the child lets the session's findObjectInstance and getChildObjectInstances see
    // it under its type.
    m_Session.registerObjectInstance(objectInstance);

    return objectInstance;
    }

  public void markComplete(String type, boolean complete)
    {
    if (complete)
      {
      m_ChildComplete.add(type);
      }
    else
      {
      m_ChildComplete.remove(type);
      }
    }


  public List getChildObjectInstances(String type)
    {
    List list = (List) m_ChildObjects.get(type);
    if (list == null)
      {
      return Collections.EMPTY_LIST;
      }
    return Collections.unmodifiableList(list);
    }

  public boolean isComplete(String type)
    {
    return m_ChildComplete.contains(type);
    }


  public String getInstanceType()
    {
    return m_Type;
    }

  public Collection getComplete()
    {
    return Collections.unmodifiableCollection(m_ChildComplete);
    }


  public void associateObjectIdsByRelationship(String relationshipName, List targetIds)
    {
    Set s = (Set) m_RelationshipIds.get(relationshipName);
    if (s == null)
      {
      s = new HashSet();
      m_RelationshipIds.put(relationshipName, s);
      }
    // The ids are merged into a set, so duplicates across calls collapse into one and their order
    // is not kept.
    s.addAll(targetIds);
    }

  public Collection getRelationshipNames()
    {
    return Collections.unmodifiableCollection(m_RelationshipIds.keySet());
    }

  public Collection getObjectIdsByRelationship(String relationshipName)
    {
    Set s = (Set) m_RelationshipIds.get(relationshipName);
    if (s == null)
      {
      return Collections.EMPTY_SET;
      }
    return Collections.unmodifiableCollection(s);
    }

  public boolean isRoot()
    {
    return false;
    }

  public DataFieldInstance createFieldInstanceOnParentEntityInstance(String parentEntityName, String fieldId, byte valueType)
    {
    DataFieldInstance instance = null;
    // For example, a child created under an instance of type A writes the new field into A's field
    // map, replacing any field there with the same id. A child whose parent is the session gets an
    // IllegalArgumentException instead.
    if (m_Parent instanceof ModelDataObjectInstance)
      {
      instance = new ModelDataFieldInstance(fieldId, valueType);
      ((ModelDataObjectInstance) m_Parent).m_Fields.put(fieldId, instance);
      }
    else
      {
      throw new IllegalArgumentException("Migrating field instance to parent entity instance. Expected" + 
                                         "the parent to be an instance of ModelDataObjectInstance.");
      }

    return instance;
    }

  public DataFieldInstance getMigratedFieldInstanceByName(String name)
    {
    DataFieldInstance migratedFieldInstance = null;
    // Returns null both when the parent is the session and when the parent has no field with that
    // name.
    if (m_Parent instanceof ModelDataObjectInstance)
      {
      migratedFieldInstance = ((ModelDataObjectInstance) m_Parent).getFieldInstanceByName(name);
      }

    return migratedFieldInstance;
    }


  private final String m_Type;

  private final ModelDataSession m_Session;
  private final DataObjectContainer m_Parent;

  private final Map m_Fields;
  private final Map m_ChildObjects;
  private final Set m_ChildComplete;

  private final Map m_RelationshipIds;

  private String m_Identifier;

  }
