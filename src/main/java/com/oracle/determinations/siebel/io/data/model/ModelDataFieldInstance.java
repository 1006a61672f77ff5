/*
 * Holds one named field of a data object: the name and value type are fixed when it is built,
 * while the value starts null and can be replaced as often as needed through setValue.
 */
package com.oracle.determinations.siebel.io.data.model;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;

/**
 * Simple model instance of the DataFieldInstance.
 */
public final class ModelDataFieldInstance implements DataFieldInstance
  {
  public ModelDataFieldInstance(String name, byte valueType)
    {
    m_Name = name;
    m_Type = valueType;
    }


  public String getName()
    {
    return m_Name;
    }

  public Object getValue()
    {
    return m_Value;
    }

  public void setValue(Object val)
    {
    m_Value = val;
    }

  public byte getValueType()
    {
    return m_Type;
    }


  private final String m_Name;
  private final byte m_Type;
  /**
   * Nothing checks this value against m_Type.
   */
  private Object m_Value;

  }
