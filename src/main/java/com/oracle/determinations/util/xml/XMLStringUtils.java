package com.oracle.determinations.util.xml;

/**
 * String helpers for writing XML text.
 */
public final class XMLStringUtils
{
  private XMLStringUtils() {}

  /**
   * Escapes the markup characters &amp;, &lt;, &gt; and &quot;, so the result is safe as element
   * text and as a double-quoted attribute value. Null gives null.
   */
  public static String escapeXML(String source)
  {
    return XMLUtilities.escapeXML(source);
  }
}
