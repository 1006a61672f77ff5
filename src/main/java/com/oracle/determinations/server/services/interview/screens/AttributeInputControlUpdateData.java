package com.oracle.determinations.server.services.interview.screens;

/**
 * The value submitted for one attribute input control: the attribute id, the value type code of
 * the control and the value (null when no current value was sent).
 */
public class AttributeInputControlUpdateData implements ControlUpdateData
{
  private String attributeId;
  private byte valueType;
  private Object value;

  public String getAttributeId()
  {
    return attributeId;
  }

  public void setAttributeId(String attributeId)
  {
    this.attributeId = attributeId;
  }

  public byte getValueType()
  {
    return valueType;
  }

  public void setValueType(byte valueType)
  {
    this.valueType = valueType;
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  /**
   * Equality uses only the attribute id, so a screen update holds at most one value per attribute.
   */
  @Override
  public int hashCode()
  {
    return 31 + ((attributeId == null) ? 0 : attributeId.hashCode());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    AttributeInputControlUpdateData other = (AttributeInputControlUpdateData) obj;
    return attributeId == null ? other.attributeId == null : attributeId.equals(other.attributeId);
  }

  @Override
  public String toString()
  {
    return "Attribute input control [attributeId=" + attributeId + "]";
  }
}
