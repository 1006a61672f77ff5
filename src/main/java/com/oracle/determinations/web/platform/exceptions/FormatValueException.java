/*
 * Unchecked exception for a text value that could not be formatted. It can also carry the
 * attribute ID and the attribute type name. Its seven constructors differ only in which of these,
 * and whether a cause, the caller supplies. Any field not passed in stays null, and the getters
 * return the stored values unchanged.
 */
package com.oracle.determinations.web.platform.exceptions;

import com.oracle.determinations.engine.AttributeType;

/**
 * Describes the exceptional condition that occurs when a value could not be
 * formatted as text.
 */
public class FormatValueException
  extends WebDeterminationsException
{
  private final String
    value;
  private final String
    attributeId;
  /**
   * Stored as the type's name from AttributeType.toString, not as the raw type byte.
   */
  private final String
    attributeType;

  /**
   * Passes no message to the superclass, so the message, the cause and all three fields are null.
   */
  public FormatValueException()
  {
    this.value         = null;
    this.attributeId   = null;
    this.attributeType = null;
  }
  
  /**
   * Only the value is known here; attributeId and attributeType stay null.
   */
  public FormatValueException(String msg, String value)
  {
    super(msg);
    this.value         = value;
    this.attributeId   = null;
    this.attributeType = null;
  }

  public FormatValueException(String msg, String value, String attributeId)
  {
    super(msg);
    this.value         = value;
    this.attributeId   = attributeId;
    this.attributeType = null;
  }

  /**
   * Only this constructor and the five-argument one with a cause set attributeType. Every other
   * path leaves it null.
   */
  public FormatValueException(String msg, String value, String attributeId, byte attributeType)
  {
    super(msg);
    this.value         = value;
    this.attributeId   = attributeId;
    this.attributeType = AttributeType.toString(attributeType);
  }
  
  /**
   * The cause-taking variants mirror the ones above, handing msg and cause to the superclass so
   * the exception chain is kept.
   */
  public FormatValueException(String msg, String value, Throwable cause)
  {
    super(msg, cause);
    this.value         = value;
    this.attributeId   = null;
    this.attributeType = null;
  }

  public FormatValueException(String msg, String value, String attributeId, Throwable cause)
  {
    super(msg, cause);
    this.value         = value;
    this.attributeId   = attributeId;
    this.attributeType = null;
  }

  public FormatValueException(String msg, String value, String attributeId, byte attributeType, Throwable cause)
  {
    super(msg, cause);
    this.value         = value;
    this.attributeId   = attributeId;
    this.attributeType = AttributeType.toString(attributeType);
  }

  public String getValue()
  {
    return this.value;
  }

  /**
   * Null when built by the no-arg constructor or by either constructor that takes only a message
   * and value (with or without a cause).
   */
  public String getAttributeId()
  {
    return this.attributeId;
  }

  /**
   * Null unless a constructor taking a byte type was used.
   */
  public String getAttributeType()
  {
    return this.attributeType;
  }
}
