/*
 * Keeps a field's name, declared type and value in memory and prints a trace line to standard
 * output on each setValue, getName and getValue call, so a run shows the order of field access;
 * getValueType prints nothing.
 */
package com.oracle.determinations.siebel.io.data.mock;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;

import java.text.MessageFormat;

public final class MockDataFieldInstance implements DataFieldInstance {
  /**
   * Built once in the static block at the end of the class and shared by all instances.
   */
  private static final MessageFormat setValueMessage;
  private static final MessageFormat getNameMessage;
  private static final MessageFormat getValueMessage;

  private final String m_FieldId;
  private final byte m_Type;
  private Object m_Value;

  public MockDataFieldInstance(String fieldId, byte valueType) {
    m_FieldId = fieldId;
    m_Type = valueType;
  }

  /**
   * Preloads a value without printing a setValue trace line; the two-argument form leaves the
   * value null.
   */
  public MockDataFieldInstance(String fieldId,
                               byte valueType,
                               Object value) {
    m_FieldId = fieldId;
    m_Type = valueType;
    m_Value = value;
  }

  public void setValue(Object val) {
    System.out.println(setValueMessage.format(new Object[] { val }));
    m_Value = val;
  }

  public String getName() {
    System.out.println(getNameMessage.format(new Object[0]));
    return m_FieldId;
  }

  public Object getValue() {
    System.out.println(getValueMessage.format(new Object[0]));
    return m_Value;
  }

  public byte getValueType() {
    return m_Type;
  }

  static {
    // Two single quotes give one literal quote in MessageFormat, so a value prints wrapped in
    // quotes, e.g. 'abc'.
    setValueMessage = new MessageFormat("Calling setValue with value ''{0}''");
    getNameMessage = new MessageFormat("Calling getName");
    getValueMessage = new MessageFormat("Calling getValue");
  }
}
