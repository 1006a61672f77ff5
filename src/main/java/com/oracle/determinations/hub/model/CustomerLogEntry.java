/*
 * Holds one log entry as an immutable value: the constructor sets every field once, and the
 * getters only read them back.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * An entry of the hub's log that customers see (a row of LOG_ENTRY).
 */
public class CustomerLogEntry {

  private final int id;
  private final Date timestamp;
  private final String origin;
  private final String code;
  private final String message;
  private final String entryType;

  /**
   * The arguments run id, timestamp, entryType, code, message, origin, which is not the field
   * order, so callers passing the four strings by position must follow this list.
   */
  public CustomerLogEntry(int id, Date timestamp, String entryType, String code, String message, String origin) {
    this.id = id;
    this.timestamp = timestamp;
    this.origin = origin;
    this.code = code;
    this.message = message;
    this.entryType = entryType;
  }

  public int getId() {
    return id;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getOrigin() {
    return origin;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String getEntryType() {
    return entryType;
  }
}
