/*
 * Enumerates session function kinds, each with a stable numeric id and a flag saying whether it
 * runs without a session. fromId maps an id back to its constant.
 */
package com.oracle.determinations.hub.model;

public enum SessionFunctionType {

  INTERVIEW(0, false),
  ANSWER(1, true),
  ASSESS(2, true),
  BATCH(3, true),
  REMOTESESSION(4, false),
  SWAGGER(5, true);
  
  private final int id;
  private final boolean sessionless;
  
  SessionFunctionType(final int id, final boolean sessionless) {
    this.id = id;
    this.sessionless = sessionless;
  }
  
  public int getId() {
    return id;
  }
  
  public boolean isSessionless() {
    return sessionless;
  }
  
  /**
   * Scans all constants and matches on the id field rather than the ordinal, so reordering the
   * constants keeps the mapping. An unknown id, such as 6, throws IllegalArgumentException.
   */
  public static final SessionFunctionType fromId(final int id) throws IllegalArgumentException {
    for (final SessionFunctionType t : values()) {
      if (t.id == id) {
        return t;
      }
    }
    throw new IllegalArgumentException("No SessionFunctionType instance found for id '" + id + "'");
  }
}
