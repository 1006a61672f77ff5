package com.oracle.determinations.hub.model;

/**
 * The runtime that a statistics session ran in. Ids are stored in the database; fromId resolves them.
 */
public enum SessionProductType {

  WEB_DETERMINATIONS(0),
  DETERMINATIONS_SERVER(1);

  private final int id;

  SessionProductType(final int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * An unknown id throws IllegalArgumentException.
   */
  public static SessionProductType fromId(final int id) throws IllegalArgumentException {
    for (final SessionProductType t : values()) {
      if (t.id == id) {
        return t;
      }
    }
    throw new IllegalArgumentException("No SessionProductType instance found for id '" + id + "'");
  }
}
