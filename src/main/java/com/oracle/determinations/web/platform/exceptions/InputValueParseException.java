/*
 * Unchecked exception for a text value that could not be converted to an object. It records the
 * raw value, the attribute ID and, when known, the attribute type name. Each constructor that
 * takes arguments builds its own message from them.
 */
package com.oracle.determinations.web.platform.exceptions;

import com.oracle.determinations.engine.AttributeType;

/**
 * Describes the exceptional condition that occurs when a provided text value
 * could not be converted to an object.
 */
public class InputValueParseException
  extends WebDeterminationsException
{
  private final String
    value;
  private final String
    attributeId;
  private final String
    attributeType;

  /**
   * Leaves the message and all three fields null.
   */
  public InputValueParseException()
  {
    this.value         = null;
    this.attributeId   = null;
    this.attributeType = null;
  }

  /**
   * The message names the value and the attribute ID, and attributeType stays null.
   */
  public InputValueParseException(String value, String attributeId)
  {
    super("Cannot parse value '"+value+"' for attribute '"+attributeId+"'");
    this.value         = value;
    this.attributeId   = attributeId;
    this.attributeType = null;
  }

  /**
   * The message names the target type's name instead of the attribute ID, though the ID is still
   * stored. AttributeType.toString is called once for the message and once for the field.
   */
  public InputValueParseException(String value, String attributeId, byte type)
  {
    super("Cannot convert value '"+value+"' to object of type '"+AttributeType.toString(type)+"'");
    this.value         = value;
    this.attributeId   = attributeId;
    this.attributeType = AttributeType.toString(type);
  }

  public String getValue()
  {
    return this.value;
  }

  public String getAttributeId()
  {
    return this.attributeId;
  }

  public String getAttributeType()
  {
    return this.attributeType;
  }
}
