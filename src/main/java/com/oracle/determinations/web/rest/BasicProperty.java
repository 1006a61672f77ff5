/*
 * Describes one atomic JSON property of a REST resource and checks it as it is built. The type
 * must be in ALLOWED_TYPES, each enumerated value and any default must have a Java class that fits
 * that type, and a default must be one of the enumerated values when both are given. The five
 * shorter constructors all delegate to the six-argument one, filling in Optional for the attribute
 * and null for missing enum and default values. writeJsonMetadata writes the shared metadata
 * first, and only for Swagger output adds a format, the enum list and the default.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines a simple JSON property in a resource. Simple types are those that are atomic, e.g., integers, real
 * numbers, booleans, dates and date-times, strings.
 * <p>
 * A simple property can be mandatory or optional, default or not, enumerated or not. Enumerated and default
 * values are checked against the property type when the property is created.
 * </p>
 */
public final class BasicProperty
    extends Property
{
  private static final Logger LOG = LogManager.getLogger(BasicProperty.class);
  /**
   * ANY and BOOLEAN pass this type check, but the enum-value switch below has no case for either,
   * so giving them any enum collection, even an empty one, throws; ANY also cannot take a default.
   */
  static final EnumSet<Type> ALLOWED_TYPES = EnumSet.of(Type.ANY, Type.BOOLEAN, Type.INTEGER, Type.NUMBER,
                                                        Type.STRING, Type.DATE, Type.DATETIME);
  static final String ALLOWED_TYPES_STR;
  /**
   * EnumSet iterates in the declaration order of Type, so the joined list in the type error
   * message follows that order, not the order written above.
   */
  static
  {
    ArrayList<String> allowedTypeStrings = new ArrayList<>(ALLOWED_TYPES.size());
    for (Type type : ALLOWED_TYPES)
      allowedTypeStrings.add(type.toString());
    ALLOWED_TYPES_STR = StringUtils.join(allowedTypeStrings, ", ");
  }
  /**
   * Null means the property is not enumerated; otherwise it is a list built from the caller's
   * collection, in that collection's iteration order.
   */
  private final List<Object> enumValues;
  private final Object defaultValue;

  public BasicProperty(String name, Type type, String description)
  {
    this(name, type, description, PropertyAttribute.Optional, null, null);
  }

  public BasicProperty(String name, Type type, String description, Collection<?> enumValues)
  {
    this(name, type, description, PropertyAttribute.Optional, enumValues, null);
  }

  public BasicProperty(String name, Type type, String description, Collection<?> enumValues, Object defaultValue)
  {
    this(name, type, description, PropertyAttribute.Optional, enumValues, defaultValue);
  }

  public BasicProperty(String name, Type type, String description, PropertyAttribute attribute)
  {
    this(name, type, description, attribute, null, null);
  }

  public BasicProperty(String name, Type type, String description, PropertyAttribute attribute, Collection<?> enumValues)
  {
    this(name, type, description, attribute, enumValues, null);
  }

  public BasicProperty(String name, Type type, String description, PropertyAttribute attribute,
                       Collection<?> enumValues, Object defaultValue)
  {
    super(name, type, description, attribute);
    // The superclass constructor has already run by this point, so the type check can only reject
    // the property after the base fields are set; the message is logged before it is thrown.
    if (!ALLOWED_TYPES.contains(type))
    {
      String error = getClass().getSimpleName() +
                     " can only be used for basic types. '" +
                     name + "' tried to use '" + type + "'. " +
                     "Allowed types are: " + ALLOWED_TYPES_STR;
      LOG.error(error);
      throw new RESTInternalServerException(error);
    }
    // An empty collection passes every element loop and is stored as an empty list; a later
    // non-null default then always fails the membership check, for example enum [] with default
    // "x" throws "Default value is not one of the enumerated values".
    if (enumValues != null)
    {
      // Check that we have the right data
      switch (type)
      {
        // Dates and date-times are accepted as plain Strings here; their text is not parsed or
        // checked for format.
        case STRING:
        case DATE:
        case DATETIME:
          for (Object v : enumValues)
          {
            if (!(v instanceof String))
              throw new RESTInternalServerException("Unexpected enum value for type " + type.toString());
          }
          break;
        case NUMBER:
          for (Object v : enumValues)
          {
            if (!(v instanceof Number))
              throw new RESTInternalServerException("Unexpected enum value for type " + type.toString());
          }
          break;
        // Only Integer, Long and Short count as integers: 5 passes, while 5.0 (Double) or a
        // BigInteger throws even though both are Numbers.
        case INTEGER:
          for (Object v : enumValues)
          {
            if (!(v instanceof Integer)
                && !(v instanceof Long)
                && !(v instanceof Short))
              throw new RESTInternalServerException("Unexpected enum value for type " + type.toString());
          }
          break;
        // Reached for BOOLEAN and ANY, so a non-null enum collection for those types is always
        // rejected before its elements are looked at.
        default:
          throw new RESTInternalServerException("Unexpected enum value type");
      }
      this.enumValues = new ArrayList<>(enumValues);
    }
    else
    {
      this.enumValues = null;
    }
    if (defaultValue != null)
    {
      // A Required property with a default is rejected before the default's type is checked.
      if (attribute == PropertyAttribute.Required)
      {
        throw new RESTInternalServerException("Default values cannot apply to mandatory properties");
      }
      // Check that we have the right data
      switch (type)
      {
        case STRING:
        case DATE:
        case DATETIME:
          if (!(defaultValue instanceof String))
            throw new RESTInternalServerException("Unexpected default value for type " + type.toString());
          break;
        case NUMBER:
          if (!(defaultValue instanceof Number))
            throw new RESTInternalServerException("Unexpected default value for type " + type.toString());
          break;
        case INTEGER:
          if (!(defaultValue instanceof Integer)
              && !(defaultValue instanceof Long)
              && !(defaultValue instanceof Short))
            throw new RESTInternalServerException("Unexpected default value for type " + type.toString());
          break;
        case BOOLEAN:
          if (!(defaultValue instanceof Boolean))
            throw new RESTInternalServerException("Unexpected default value for type " + type.toString());
          break;
        default:
          throw new RESTInternalServerException("Unexpected default value type");
      }
      this.defaultValue = defaultValue;

      // contains relies on equals, so the default must match an enum value in class as well as in
      // value: with enum [Integer 5], a default of 5L throws because Integer.equals(Long) is
      // false.
      if (this.enumValues != null)
      {
        if (!this.enumValues.contains(defaultValue))
          throw new RESTInternalServerException("Default value is not one of the enumerated values");
      }
    }
    else
    {
      this.defaultValue = null;
    }
  }

  @Override
  protected final void writeJsonMetadata(RESTRequest request, boolean forSwagger)
  {
    JSONWriter writer = request.getJSONWriter();
    writeBasicJsonMetadata(writer, forSwagger);
    // Format hints are written only for Swagger; STRING, BOOLEAN and ANY get none, INTEGER is
    // reported as "long" and NUMBER as "double".
    if (forSwagger)
    {
      switch (this.getType())
      {
        case DATE:
          writer.key("format").value("date");
          break;
        case DATETIME:
          writer.key("format").value("date-time");
          break;
        case NUMBER:
          writer.key("format").value("double");
          break;
        case INTEGER:
          writer.key("format").value("long");
          break;
        default:
          break;
      }

      if (this.enumValues != null)
      {
        writer.key("enum").value(this.enumValues);
      }
      if (defaultValue != null)
      {
        writer.key("default").value(defaultValue);
      }
    }
  }

  public Object getDefaultValue()
  {
    return this.defaultValue;
  }
}
