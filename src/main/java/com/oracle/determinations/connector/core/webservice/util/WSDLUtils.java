/*
 * Builds a SOAP action string by substituting a method name into a MessageFormat pattern, with a
 * second entry point that passes the result through XMLStringUtils.escapeXML.
 */
package com.oracle.determinations.connector.core.webservice.util;

import com.oracle.determinations.util.xml.XMLStringUtils;

import java.text.MessageFormat;
import java.util.Locale;

public final class WSDLUtils
{
  private WSDLUtils() {}

  public static String getXMLTemplatedSOAPAction(String soapPattern, String soapMethod)
  {
    return XMLStringUtils.escapeXML(getTemplatedSOAPAction(soapPattern, soapMethod));
  }

  public static String getTemplatedSOAPAction(String soapPattern, String soapMethod)
  {
    if (soapPattern != null && soapPattern.length() > 0)
    {
      try
      {
        // The method fills placeholder {0}, so pattern "urn:svc/{0}" with method "Load" gives
        // "urn:svc/Load".
        MessageFormat soapMessage = new MessageFormat(soapPattern, Locale.US);
        return soapMessage.format(new Object[]
              { soapMethod });
      }
      catch (IllegalArgumentException e)
      {
        // A pattern MessageFormat rejects, such as one with an unmatched brace, falls back to the
        // bare method name, just as a null or empty pattern does below.
        return soapMethod;
      }
    }

    return soapMethod;
  }
}
