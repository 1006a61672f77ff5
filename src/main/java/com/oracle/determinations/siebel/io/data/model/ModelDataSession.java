/*
 * Acts as the root of an in-memory object model. It owns one fixed "global" instance, creates
 * child instances under it, and keeps a list per type of each registered instance for lookups.
 * Child creation and the completion flags for types other than global are passed on to the global
 * instance. getChildObjectInstances and findObjectInstance read the session's own type map.
 */
package com.oracle.determinations.siebel.io.data.model;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A simple data session instance.
 */
public final class ModelDataSession implements DataSession
  {
  public ModelDataSession()
    {
    // The random id is replaced with the fixed id "global", so findObjectInstance("global",
    // "global") returns this instance.
    m_GlobalInstance = new ModelDataObjectInstance(this, "global");
    m_GlobalInstance.setIdentifier("global");

    List typeList = Collections.singletonList(m_GlobalInstance);
    m_Types.put("global", typeList);
    }


  public DataObjectInstance findObjectInstance(String type, String identifier)
    {
    List typeList = (List) m_Types.get(type);
    if (typeList != null)
      {
        for (Object o : typeList)
        {
          DataObjectInstance oi = (DataObjectInstance)o;
          // Scans the type's list in order and returns the first match if ids repeat. A null
          // identifier throws NullPointerException when the type exists.
          if (identifier.equals(oi.getIdentifier()))
            {
            return oi;
            }
        }
      }
    return null;
    }


  public void registerObjectInstance(ModelDataObjectInstance instance)
    {
    String type = instance.getInstanceType();
    List typeList = (List) m_Types.get(type);
    if (typeList == null) 
      {
      typeList = new ArrayList();
      m_Types.put(type, typeList);
      }
    typeList.add(instance);
    }


  public DataObjectInstance createChildObjectInstance(String type)
    {
    // Asking for "global" returns the existing instance instead of creating a second one.
    if ("global".equals(type))
      {
      return m_GlobalInstance;
      }

    return m_GlobalInstance.createChildObjectInstance(type);
    }

  public void markComplete(String type, boolean complete)
    {
    if (!"global".equals(type))
      {
      m_GlobalInstance.markComplete(type, complete);
      }
    }

  public List getChildObjectInstances(String type)
    {
    // Returns every registered instance of the type at any depth, not only the direct children of
    // the global instance.
    List list = (List) m_Types.get(type);
    if (list == null)
      {
      return Collections.EMPTY_LIST;
      }
    return Collections.unmodifiableList(list);
    }

  public boolean isComplete(String type)
    {
    // The global type always counts as complete, while other types use the global instance's
    // flags.
    return "global".equals(type) || m_GlobalInstance.isComplete(type);
    }

  public Collection getComplete()
    {
    return Collections.singleton("global"); 
    }


  public boolean isRoot()
    {
    return true;
    }

  /**
   * Turns a random 64-bit value into hex with a 0x prefix; for example, -1 becomes
   * 0xffffffffffffffff. Uniqueness is not checked.
   */
  String nextGUID()
    {
    long value = m_Random.nextLong();
    return "0x" + Long.toHexString(value);
    }


  private final Map m_Types = new HashMap();
  private final ModelDataObjectInstance m_GlobalInstance;

  private final Random m_Random = new Random();

  }
