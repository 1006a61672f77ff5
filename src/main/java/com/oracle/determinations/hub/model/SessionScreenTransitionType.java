package com.oracle.determinations.hub.model;

/**
 * How a screen of a session was entered or left. Ids are stored in the database; fromId resolves them.
 */
public enum SessionScreenTransitionType {

  NONE(0),
  GET(1),
  POST(2),
  REPOST(3);

  private final int id;

  SessionScreenTransitionType(final int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * An unknown id throws IllegalArgumentException.
   */
  public static SessionScreenTransitionType fromId(final int id) throws IllegalArgumentException {
    for (final SessionScreenTransitionType t : values()) {
      if (t.id == id) {
        return t;
      }
    }
    throw new IllegalArgumentException("No SessionScreenTransitionType instance found for id '" + id + "'");
  }
}
