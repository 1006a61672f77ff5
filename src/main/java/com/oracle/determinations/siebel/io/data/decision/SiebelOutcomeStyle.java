/*
 * Maps outcome-style strings to byte codes and back to canonical names. fromString matches
 * case-insensitively but without trimming, so its accepted aliases collapse to three codes.
 * getDeterminationsServerOutcomeStyleFromString runs it and returns the canonical spelling, and
 * both methods report failure as IllegalArgumentException. isExplictNone separately recognises the
 * word none, trimmed and in any case.
 */
package com.oracle.determinations.siebel.io.data.decision;

public class SiebelOutcomeStyle 
{

  static public final byte      VALUE_ONLY = 0;
  static public final byte      DECISION_REPORT = 1;
  static public final byte      BASE_ATTRIBUTES = 2;
  
  static public final String    AUTO_ADD_PROPERTY = "DSAutoAdd";
  
  static public byte fromString(final String outcomeStyle) 
    throws IllegalArgumentException
  {
    if(outcomeStyle == null || outcomeStyle.trim().length() < 0) {
      throw new IllegalArgumentException("outcomeStyle '" + outcomeStyle + "' is not valid");
    }
    
    byte result = -1;
    // Only case is normalised, not whitespace: "Full" maps to DECISION_REPORT but " full" reaches
    // the final throw, whose message shows the lowercased text.
    final String test = outcomeStyle.toLowerCase();
    
    if(test.equals("value-only")) {
      result = VALUE_ONLY;
    } else if(test.equals("base-attributes") ||
      test.equals("base only")) {
      result = BASE_ATTRIBUTES;
    } else if(test.equals("decision-report") ||
      test.equals("full")) {
      result = DECISION_REPORT;
    } else {
      throw new IllegalArgumentException("outcomeStyle '" + test + "' is not valid");
    }
    
    return result;
  }

  static public boolean isExplictNone(final String outcomeStyle) 
    throws IllegalArgumentException
  {
    // A null style counts as not none rather than failing, and " NONE " returns true; fromString
    // does not accept none.
    if(outcomeStyle != null && outcomeStyle.trim().equalsIgnoreCase("none")) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Converts the string representation of an outcome style into the string
   * representation that is used by the determinations server.
   * 
   * @param outcomeStyle string representation of the outcome style
   * @return the determinations server outcome style
   */
  static public String getDeterminationsServerOutcomeStyleFromString(
    final String outcomeStyle) 
    throws IllegalArgumentException
  {
    // Aliases come out canonical, e.g. "base only" gives BASE_ATTRIBUTES and so "base-attributes";
    // invalid input throws from fromString before any check here.
    byte result = fromString(outcomeStyle);

    if(result == DECISION_REPORT) {
      return "decision-report";
    }
    if(result == BASE_ATTRIBUTES) {
      return "base-attributes";
    }
    if(result == VALUE_ONLY) {
      return "value-only";
    }
    
    throw new IllegalArgumentException(
      "No valid decision report outcomeStyle for '" + 
      outcomeStyle + "'");
  }

}
