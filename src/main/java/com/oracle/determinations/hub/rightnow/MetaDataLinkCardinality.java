/*
 * Lists the link cardinalities with the short code each one uses in XML. getXMLValue and toString
 * both return that code, and fromXMLValue maps a code back to its constant.
 */
package com.oracle.determinations.hub.rightnow;

/**
 * The cardinality of a MetaDataLink
 */
public enum MetaDataLinkCardinality
{
    /**
   * No cardinality is specified
   */
  NONE("none"),

    /**
     * One-to-one cardinality
     */
    ONE_TO_ONE("C_11"),

    /**
     * One-to-many cardinality
     */
    ONE_TO_MANY("C_1M"),

    /**
     * Many-to-one cardinality
     */
    MANY_TO_ONE("C_M1"),

    /**
     * Many-to-many cardinality
     */
    MANY_TO_MANY("C_MN");

    private final String xmlValue;

    private MetaDataLinkCardinality(String xmlValue) {
      this.xmlValue = xmlValue;
    }

    public String getXMLValue() {
      return xmlValue;
    }

    /**
     * Matches exactly and case-sensitively, so "C_1M" gives ONE_TO_MANY. Null gives null, and any
     * other text, such as "c_1m" or a constant name like "ONE_TO_MANY", throws
     * IllegalArgumentException.
     */
    public static MetaDataLinkCardinality fromXMLValue(String value)
    {
      if (value == null) {
        return null;
      } else if ("none".equals(value)) {
        return NONE;
      } else if ("C_11".equals(value)) {
        return ONE_TO_ONE;
      } else if ("C_1M".equals(value)) {
        return ONE_TO_MANY;
      } else if ("C_M1".equals(value)) {
        return MANY_TO_ONE;
      } else if ("C_MN".equals(value)) {
        return MANY_TO_MANY;
      } else {
        throw new IllegalArgumentException("Invalid link cardinality: " + value);
      }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return xmlValue;
    }
  }
