package com.oracle.determinations.hub.model;

/**
 * What a screen of an interview does when submitted. Ids are stored in the database; fromId resolves them.
 */
public enum SessionScreenActionType {

  CONTINUE(0),
  STOP(1);

  private final int id;

  SessionScreenActionType(final int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * An unknown id throws IllegalArgumentException.
   */
  public static SessionScreenActionType fromId(final int id) throws IllegalArgumentException {
    for (final SessionScreenActionType t : values()) {
      if (t.id == id) {
        return t;
      }
    }
    throw new IllegalArgumentException("No SessionScreenActionType instance found for id '" + id + "'");
  }

  /**
   * Reads the action as written in the rulebase statistics data: a name (case ignored) or a
   * numeric id.
   */
  public static SessionScreenActionType fromString(final String action) throws IllegalArgumentException {
    if (action == null) {
      return CONTINUE;
    }
    for (final SessionScreenActionType t : values()) {
      if (t.name().equalsIgnoreCase(action.trim())) {
        return t;
      }
    }
    try {
      return fromId(Integer.parseInt(action.trim()));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("No SessionScreenActionType instance found for '" + action + "'");
    }
  }
}
