package com.oracle.determinations.hub.model;

/**
 * A rule element (attribute, screen, ...) whose use is counted in the rule statistics.
 */
public class RuleElement {

  private final int id;
  private final String name;

  public RuleElement(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
