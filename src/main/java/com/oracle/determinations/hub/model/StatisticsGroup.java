package com.oracle.determinations.hub.model;

/**
 * One value that statistics are grouped by (a date, a number, a label), with the value shown
 * and the value sorted by.
 */
public class StatisticsGroup {

  private final String name;
  private final StatisticsGroupType type;
  private final Object value;
  private final Object displayValue;
  private final Object sortValue;

  public StatisticsGroup(String name, StatisticsGroupType type, Object value, Object displayValue, Object sortValue) {
    this.name = name;
    this.type = type;
    this.value = value;
    this.displayValue = displayValue;
    this.sortValue = sortValue;
  }

  public String getName() {
    return name;
  }

  public StatisticsGroupType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public Object getDisplayValue() {
    return displayValue;
  }

  public Object getSortValue() {
    return sortValue;
  }
}
