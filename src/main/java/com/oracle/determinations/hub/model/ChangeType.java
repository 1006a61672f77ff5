package com.oracle.determinations.hub.model;

/**
 * A change to a project object recorded with a project version. Values are stored in the
 * change_type column; parse reads the "change" attribute of a saved project.
 */
public enum ChangeType {

  ADD(0),
  MODIFY(1),
  DELETE(2);

  private final int value;

  ChangeType(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }

  public static ChangeType fromValue(int value) {
    for (ChangeType t : values()) {
      if (t.value == value) {
        return t;
      }
    }
    throw new IllegalArgumentException("No ChangeType for value " + value);
  }

  /** Case is ignored; null gives null. */
  public static ChangeType parse(String text) {
    if (text == null) {
      return null;
    }
    for (ChangeType t : values()) {
      if (t.name().equalsIgnoreCase(text.trim())) {
        return t;
      }
    }
    throw new IllegalArgumentException("No ChangeType named " + text);
  }

  @Override
  public String toString() {
    return name().toLowerCase();
  }
}
