package com.oracle.determinations.hub.model;

/**
 * The result of scanning a snapshot for viruses; the ordinal is stored with the snapshot.
 */
public enum VirusScanStatus {

  UNKNOWN,
  OK,
  FOUND,
  ERROR,
  UNAVAILABLE;

  public static VirusScanStatus fromOrdinal(int ordinal) {
    VirusScanStatus[] values = values();
    if (ordinal < 0 || ordinal >= values.length) {
      return UNKNOWN;
    }
    return values[ordinal];
  }
}
