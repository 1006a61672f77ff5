package com.oracle.determinations.hub.model;

/**
 * The type of the value that a statistics group is keyed by.
 */
public enum StatisticsGroupType {
  DATE,
  LONG,
  STRING,
  LOCALIZABLE_MESSAGE
}
