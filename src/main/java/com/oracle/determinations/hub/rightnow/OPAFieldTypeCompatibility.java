/*
 * Names the field types OPA supports along with their lower-case XML codes. toString returns the
 * code, so DateTime prints as "datetime".
 */
package com.oracle.determinations.hub.rightnow;

/**
 * An enumeration of field types OPA supports
 */
public enum OPAFieldTypeCompatibility {
  None("none"),
  Boolean("boolean"),
  Number("number"),
  Currency("currency"),
  Text("text"),
  Date("date"),
  DateTime("datetime"),
  TimeOfDay("timeofday");

  private final String xmlValue;

  private OPAFieldTypeCompatibility(String xmlValue) {
    this.xmlValue = xmlValue;
  }

  public String getXmlValue() {
    return xmlValue;
  }

  @Override
  public String toString() {
    return xmlValue;
  }
}
