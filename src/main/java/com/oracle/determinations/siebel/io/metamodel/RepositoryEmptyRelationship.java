/*
 * Models a closed set of three values (0, 1 and 2) as a serializable enumeration with one shared
 * instance per value. fromValue and fromString map a short or a text back to those shared
 * instances, and getText maps an instance to its text. readResolve sends every deserialized copy
 * through fromValue, so comparing instances with == stays reliable.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

public final class RepositoryEmptyRelationship implements Serializable {

  public static final RepositoryEmptyRelationship DEFAULT = new RepositoryEmptyRelationship(
      (short)0);

  public static final RepositoryEmptyRelationship KNOWN = new RepositoryEmptyRelationship(
      (short)1);

  public static final RepositoryEmptyRelationship UNKNOWN = new RepositoryEmptyRelationship(
      (short)2);

  /**
   * Holds 0, 1 or 2 for the three constants built here; any other value reaches the throw in
   * getText and in fromValue.
   */
  private final short m_Value;

  private RepositoryEmptyRelationship(final short value) {
    this.m_Value = value;
  }

  public short getValue() {
    return this.m_Value;
  }

  /**
   * DEFAULT maps to an empty string, which fromString rejects, so getText and fromString
   * round-trip only for KNOWN and UNKNOWN.
   */
  public String getText() {
    switch (this.m_Value) {
      case 0:
        return "";
      case 1:
        return "known";
      case 2:
        return "unknown";
    }
    // Reached when m_Value lies outside 0..2; the doubled quotes in the pattern render as single
    // quotes, so a value of 7 gives "...invalid enumeration: '7'".
    throw (new IllegalMetadataException(
        MessageFormat
            .format(
                "OPAEmptyRelationship contains an invalid enumeration: ''{0}''",
                Short
                    .toString(this.m_Value))));
  }

  /**
   * Returns the shared constant, so callers may compare the result with ==; any other short, for
   * example 5, throws IllegalMetadataException.
   */
  public static RepositoryEmptyRelationship fromValue(final short val) {
    switch (val) {
      case 0:
        return DEFAULT;
      case 1:
        return KNOWN;
      case 2:
        return UNKNOWN;
    }
    throw (new IllegalMetadataException(
        MessageFormat
            .format(
                "OPAEmptyRelationship contains an invalid enumeration: ''{0}''",
                Short
                    .toString(val))));
  }

  /**
   * Matching is exact and case-sensitive, so "Known" fails. The literal comes first in each equals
   * call, so a null argument falls through to the null branch without a NullPointerException.
   * DEFAULT is never returned.
   */
  public static RepositoryEmptyRelationship fromString(final String val) {

    String message = "";

    if ("known".equals(val)) {
      return KNOWN;
    } else if ("unknown".equals(val)) {
      return UNKNOWN;
    } else if ("".equals(val)) {
      message = "OPAEmptyRelationship user property contains an empty value. ";
    } else {
      if (val == null) {
        message = "OPAEmptyRelationship user property contains a null value. ";
      } else {
        message = MessageFormat
            .format(
                "OPAEmptyRelationship user property contains an illegal value ''{0}''. ",
                val);
      }
    }

    // Every failure message ends with this hint; for example "yes" gives "...illegal value 'yes'.
    // Expected one of the following (known or unknown)."
    message += "Expected one of the following (known or unknown).";

    throw (new IllegalMetadataException(message));
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("RepositoryEmptyRelationship ");
    // KNOWN prints as RepositoryEmptyRelationship {'known'}; getText throws for an out-of-range
    // value, so toString throws too.
    sb.append("{'").append(this.getText()).append('\'');
    sb.append('}');
    return sb.toString();
  }

  // readResolve to prevent multiple copies of singletons
  private Object readResolve() throws ObjectStreamException {
    return (fromValue(this.m_Value)); // instead of the object we're on now,
                                      // return the matching static instance
  }

  private static final long serialVersionUID = 7566476599464580566L;

}
