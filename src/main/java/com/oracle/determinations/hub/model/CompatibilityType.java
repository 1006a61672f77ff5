package com.oracle.determinations.hub.model;

/**
 * Which engine a deployment runs with: the latest, the current or the previous release. The
 * ordinal is stored in DEPLOYMENT.compatibility_mode; the REST API uses the lower case name.
 */
public enum CompatibilityType {

  LATEST,
  CURRENT,
  PREVIOUS;

  public static CompatibilityType fromOrdinal(int ordinal) {
    CompatibilityType[] values = values();
    if (ordinal < 0 || ordinal >= values.length) {
      throw new IllegalArgumentException("No CompatibilityType for " + ordinal);
    }
    return values[ordinal];
  }

  /** Case is ignored; an unknown name throws IllegalArgumentException. */
  public static CompatibilityType fromString(String name) {
    if (name == null) {
      throw new IllegalArgumentException("No compatibility mode given");
    }
    return valueOf(name.trim().toUpperCase());
  }

  @Override
  public String toString() {
    return name().toLowerCase();
  }
}
