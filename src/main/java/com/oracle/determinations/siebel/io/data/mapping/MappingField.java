/*
 * Exposes one named property of a MappingData as a generic field, so the shared field reading and
 * writing code can fill and read mapping records. The wrapper holds only the name and the target
 * object; setValue and getValue dispatch on the name to the matching setter or getter, so values
 * persist on the MappingData and not here. Names other than the eight known ones are ignored on
 * write and read back as null.
 */
package com.oracle.determinations.siebel.io.data.mapping;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.siebel.io.data.DataFieldInstance;

public final class MappingField implements DataFieldInstance {
  /**
   * Dispatch key, compared with String.equals, so matching is exact and case-sensitive.
   */
  private final String m_Name;
  private final MappingData m_DataObject;

  /**
   * Creates a field that buffers input of a specific field on the
   * mapping object.
   *
   * @param obj The buffered data object.
   * @param name The field name.
   */
  public MappingField(MappingData obj,
                      String name) {
    m_DataObject = obj;
    m_Name = name;
  }

  /**
   * Interface implementation, identifies Uncertain, which is reduced
   * to the empty string for blank field compatibility.
   *
   * @param val The value.
   */
  public void setValue(Object val) {
    if (val == Uncertain.INSTANCE)
      val = "";

    // Text properties cast the value to String, so any non-null value of another type raises
    // ClassCastException.
    if ("Id".equals(m_Name)) {
      String value = (String)val;
      m_DataObject.setIdentifier(value);
    }
    else if ("IntegrationObject".equals(m_Name)) {
      String value = (String)val;
      m_DataObject.setIntegrationObject(value);
    }
    else if ("IntegrationObjectIDField".equals(m_Name)) {
      String value = (String)val;
      m_DataObject.setIntegrationObjectIDField(value);
    }
    else if ("IntegrationObjectSearchSpec".equals(m_Name)) {
      String value = (String)val;
      m_DataObject.setIntegrationObjectSearchSpec(value);
    }
    else if ("MappingName".equals(m_Name)) {
      String value = (String)val;
      m_DataObject.setMappingName(value);
    }
    else if ("PortName".equals(m_Name)) {
      String value = (String)val;
      m_DataObject.setPortName(value);
    }
    else if ("RulebaseName".equals(m_Name)) {
      String value = (String)val;
      m_DataObject.setRulebaseName(value);
    }
    else if ("SaveSession".equals(m_Name)) {
      // Only Boolean.TRUE stores true; null, the empty string from Uncertain, Boolean.FALSE or the
      // string "true" all store false.
      boolean value = Boolean.TRUE.equals(val);
      m_DataObject.setSaveSession(value);
    }
  }

  public String getName() {
    return m_Name;
  }

  /**
   * Reads through to the MappingData, so a value written by any wrapper for the same name is
   * visible here; SaveSession never reads back null, while an unknown name does.
   */
  public Object getValue() {
    if ("Id".equals(m_Name))
      return m_DataObject.getIdentifier();
    else if ("IntegrationObject".equals(m_Name))
      return m_DataObject.getIntegrationObject();
    else if ("IntegrationObjectIDField".equals(m_Name))
      return m_DataObject.getIntegrationObjectIDField();
    else if ("IntegrationObjectSearchSpec".equals(m_Name))
      return m_DataObject.getIntegrationObjectSearchSpec();
    else if ("MappingName".equals(m_Name))
      return m_DataObject.getMappingName();
    else if ("PortName".equals(m_Name))
      return m_DataObject.getPortName();
    else if ("RulebaseName".equals(m_Name))
      return m_DataObject.getRulebaseName();
    else if ("SaveSession".equals(m_Name))
      return m_DataObject.getSaveSession() ? Boolean.TRUE : Boolean.FALSE;

    // Unknown type found.
    return null;
  }

  /**
   * Unknown names also report TEXT.
   */
  public byte getValueType() {
    // BOOLEAN for the save session field, TEXT for all string fields.
    return ("SaveSession".equals(m_Name) ? AttributeType.BOOLEAN : AttributeType.TEXT);
  }

  @Override
  public String toString() {
    // Shows only the name, since the value lives on the MappingData.
    StringBuffer buff = new StringBuffer();

    buff.append("MappingField ");
    buff.append("{");
    buff.append("Name = '").append(m_Name).append('\'');
    buff.append('}');

    return buff.toString();
  }
}
