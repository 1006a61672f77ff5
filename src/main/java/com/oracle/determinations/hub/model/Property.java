package com.oracle.determinations.hub.model;

/**
 * A hub configuration property (a row of CONFIG_PROPERTY): a name with a string value (type 0)
 * or an integer value (type 1), and whether it is public (listed and set by the admin tools).
 */
public class Property {

  public static final int TYPE_STRING = 0;
  public static final int TYPE_INTEGER = 1;

  private final String name;
  private final Object value;
  private final int type;
  private final boolean isPublic;
  private String description;

  public Property(String name, Object value, int type) {
    this(name, value, type, false);
  }

  public Property(String name, Object value, int type, boolean isPublic) {
    this.name = name;
    this.type = type;
    this.isPublic = isPublic;
    // An integer property given as text keeps its number form, so getIntegerValue works.
    if (type == TYPE_INTEGER && value instanceof String) {
      this.value = Integer.valueOf(((String) value).trim());
    } else {
      this.value = value;
    }
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  public int getType() {
    return type;
  }

  public boolean isInteger() {
    return type == TYPE_INTEGER;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public boolean isValueNull() {
    return value == null;
  }

  /** The value as text (an integer value in decimal), or null. */
  public String getStringValue() {
    return value == null ? null : value.toString();
  }

  /** The integer value; a string value is parsed. Null stays null. */
  public Integer getIntegerValue() {
    if (value == null) {
      return null;
    }
    if (value instanceof Number) {
      return Integer.valueOf(((Number) value).intValue());
    }
    return Integer.valueOf(value.toString().trim());
  }

  /** An integer is true when not 0; a string when it reads "true". Null is false. */
  public Boolean getBooleanValue() {
    if (value == null) {
      return Boolean.FALSE;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue() != 0;
    }
    return Boolean.valueOf(value.toString().trim());
  }

  public boolean hasDescription() {
    return description != null && !description.isEmpty();
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** Same name, type and value. */
  public boolean equalValue(Property other) {
    if (other == null || type != other.type || !name.equals(other.name)) {
      return false;
    }
    return value == null ? other.value == null : value.equals(other.value);
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
