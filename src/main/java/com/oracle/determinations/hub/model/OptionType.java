package com.oracle.determinations.hub.model;

/**
 * How a chart option is chosen: switched on or off, or picked from a list of values.
 */
public enum OptionType {
  BOOLEAN,
  LIST
}
