package com.oracle.determinations.server.soap;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers that build SOAP 1.1 envelopes, headers and faults; not instantiable.
 */
public final class SoapWriter
{
  public  static final String SOAP_SCHEMA               = "ods/templates/wsdl/external/envelope.xsd";                              //$NON-NLS-1$
  public  static final String WSSE_SCHEMA               = "ods/templates/wsdl/external/oasis-200401-wss-wssecurity-secext-1.0.xsd"; //$NON-NLS-1$
  public  static final String WSU_SCHEMA                = "ods/templates/wsdl/external/oasis-200401-wss-wssecurity-utility-1.0.xsd"; //$NON-NLS-1$
  public  static final String I18N_SCHEMA               = "ods/templates/wsdl/external/ws-i18n.xsd";                               //$NON-NLS-1$


  public  static final String SOAP_ENVELOPE_ELEMENT     = "Envelope";                                                              //$NON-NLS-1$
  public  static final String SOAP_HEADER_ELEMENT       = "Header";                                                                //$NON-NLS-1$
  public  static final String SOAP_BODY_ELEMENT         = "Body";                                                                  //$NON-NLS-1$
  public  static final String SOAP_FAULT_ELEMENT        = "Fault";                                                                 //$NON-NLS-1$

  public  static final String FAULT_CODE_ELEMENT        = "faultcode";                                                             //$NON-NLS-1$
  public  static final String FAULT_STRING_ELEMENT      = "faultstring";                                                           //$NON-NLS-1$
  public  static final String FAULT_DETAIL_ELEMENT      = "detail";                                                                //$NON-NLS-1$

  public  static final String FAULT_CLIENT_VAL          = "Client";                                                                //$NON-NLS-1$
  public  static final String FAULT_SERVER_VAL          = "Server";                                                                //$NON-NLS-1$
  public  static final String FAULT_MUST_UNDERSTAND_VAL = "MustUnderstand";                                                        //$NON-NLS-1$

  public  static final String SOAP_ENV_NAMESPACE        = "http://schemas.xmlsoap.org/soap/envelope/";                             //$NON-NLS-1$

  public  static final String SOAP_ENV_PREFIX           = "SOAP-ENV";                                                              //$NON-NLS-1$

  public  static final String I18N_INTERNATIONAL_ELEMENT= "international";                                                         //$NON-NLS-1$
  public  static final String I18N_LOCALE_ELEMENT       = "locale";                                                                //$NON-NLS-1$
  public  static final String I18N_TIMEZONE_ELEMENT     = "tz";                                                                    //$NON-NLS-1$

  public  static final String I18N_NAMESPACE            = "http://www.w3.org/2005/09/ws-i18n";                                     //$NON-NLS-1$
  public  static final String I18N_PREFIX               = "i18n";                                                                  //$NON-NLS-1$


  public  static final String WS_SECURITY_PREFIX        = "wsse";                                                                  //$NON-NLS-1$

  /**
   * Used for every exception other than the SOAP client and server types; the exception's own
   * message is never written in that case.
   */
  private static final String GENERIC_ERROR_CODE        = "com.oracle.determinations.exception.Generic";                           //$NON-NLS-1$
  private static final String GENERIC_ERROR_MESSAGE     = "An error has occurred processing this request.";                        //$NON-NLS-1$

  /**
   * Write out the soap header block that describes the international settings used.
   *
   * @param locale the locale, if present
   *
   * @param timezone the time zone, if present
   */
  public static void writeSoapHeader(String locale, TimeZone timezone, XMLStringBufferWriter writer)
  {
    try
    {
      // The Header element is always written; with a null locale it is empty.
      writer.setCurrentPrefix(SOAP_ENV_PREFIX);

      writer.openElement(SOAP_HEADER_ELEMENT);

    // Client's international settings
    if (locale != null)
    {
      // Switches prefix so the international block goes into the i18n namespace, which
      // writeSoapPacket declares on the envelope.
      writer.setCurrentPrefix(I18N_PREFIX);

      writer.openElement(I18N_INTERNATIONAL_ELEMENT);

    // Normalised like the rulebase language list, e.g. "en-US" is written as "en_US".
    writer.writeElement(I18N_LOCALE_ELEMENT, locale.replace('-','_'));
    // The time zone is written only inside the international block, so it is dropped when locale
    // is null.
    if (timezone != null)
    {
      writer.writeElement(I18N_TIMEZONE_ELEMENT,timezone.getID());
    }

      writer.closeElement(I18N_INTERNATIONAL_ELEMENT);
    }

    // Switched back so Header closes under the prefix it was opened with.
    writer.setCurrentPrefix(SOAP_ENV_PREFIX);

    // terminate the header info
    writer.closeElement(SOAP_HEADER_ELEMENT);
    }
    catch (Exception ex)
    {
      // Any failure is rethrown as a serialization exception keeping the message and cause.
      throw new DeterminationsServerSerializationException(ex.getMessage(),ex);
    }
  }

  /**
   * Build the complete SOAP envelope for a SOAP request's response
   *
   * @param language the request's locale
   *
   * @param timezone the time zone, if present
   *
   * @param namespaces additional namespace prefixes and URIs to declare on the envelope
   *
   * @param xmlBody the content of the SOAP body
   */
  public static String writeSoapPacket(String language,TimeZone timezone,Map<String,String> namespaces, XMLStringBufferWriter xmlBody)
  {
    XMLStringBufferWriter xw = new XMLStringBufferWriter();

    xw.setCurrentPrefix(SOAP_ENV_PREFIX);

    // Capacity covers the two fixed declarations plus one per extra namespace; namespaces must be
    // non-null.
    XMLAttributes attrs = new XMLAttributes(2 + namespaces.size());

    attrs.add("xmlns:" + SOAP_ENV_PREFIX, SOAP_ENV_NAMESPACE);  //$NON-NLS-1$
    attrs.add("xmlns:" + I18N_PREFIX,     I18N_NAMESPACE);      //$NON-NLS-1$

    for (Map.Entry entry : namespaces.entrySet())
    {
      attrs.add("xmlns:" + entry.getKey(),(String)entry.getValue());
    }

    xw.openElement(SOAP_ENVELOPE_ELEMENT,attrs);

    // Header is written inside the opened Envelope, before Body.
    writeSoapHeader(language,timezone,xw);

    // Reset so Body is opened under SOAP-ENV whatever prefix the header left current.
    xw.setCurrentPrefix(SOAP_ENV_PREFIX);
    xw.openElement(SOAP_BODY_ELEMENT);

    // Body content is inserted unescaped, so xmlBody must already hold well-formed XML.
    xw.rawWrite(xmlBody.getContents());

    xw.closeElement(SOAP_BODY_ELEMENT);

    xw.closeElement(SOAP_ENVELOPE_ELEMENT);

    return xw.getContents();
  }


  /**
   * Produce the soap-specific response for a soap fault.
   *
   * @param faultCode The type of soap fault; either "client" or "server"
   *
   * @param faultMessage The message to write as the fault string
   *
   * @param xwFaultDetail The XML error to embed in the fault detail
   */
  public static XMLStringBufferWriter writeSoapFault(String faultCode, String faultMessage, XMLStringBufferWriter xwFaultDetail)
  {
    XMLStringBufferWriter xw = new XMLStringBufferWriter();

    // The prefix is part of the element name here rather than set as current. It relies on the
    // enclosing envelope's SOAP-ENV declaration. faultcode, faultstring and detail stay
    // unqualified, as SOAP 1.1 expects.
    xw.openElement(SOAP_ENV_PREFIX + ':' + SOAP_FAULT_ELEMENT);
    xw.writeElement(FAULT_CODE_ELEMENT, faultCode);
    xw.writeElement(FAULT_STRING_ELEMENT, faultMessage);
    xw.openElement(FAULT_DETAIL_ELEMENT);

    // The detail content is inserted as is, without escaping.
    xw.rawWrite(xwFaultDetail);

    xw.closeElement(FAULT_DETAIL_ELEMENT);
    xw.closeElement(SOAP_ENV_PREFIX + ':' + SOAP_FAULT_ELEMENT);

    return xw;
  }

  /**
   * Produce the soap-specific response for an exception.
   *
   * @param nsPrefix The prefix to use for the current namespace
   * @param ex The exception thrown
   */
  public static XMLStringBufferWriter writeSoapFault(String nsPrefix, Exception ex)
  {
    String                 faultCode;
    String                 faultMsg;
    XMLStringBufferWriter xwFaultDetail;

    // If it's a ODS Server exception, we want to generate a SOAP fault with the appropriate details
    if ((ex instanceof SoapClientException) || (ex instanceof SoapServerException))
    {
      faultMsg        = ex.getMessage();
      xwFaultDetail   = generateFaultDetail(nsPrefix,((DeterminationsServerException) ex).getCode(),faultMsg);
      faultCode       = ((DeterminationsServerException) ex).getSoapFaultCode();
    }
    else
    {
      faultMsg = GENERIC_ERROR_MESSAGE;
      xwFaultDetail = generateFaultDetail(nsPrefix,GENERIC_ERROR_CODE,faultMsg);
      // Example: any other exception gives faultcode "SOAP-ENV:Server" with the generic code and
      // message.
      faultCode = SOAP_ENV_PREFIX + ':' + FAULT_SERVER_VAL;
    }
    return writeSoapFault(faultCode,faultMsg,xwFaultDetail);
  }

  /**
   * Builds an error-response element holding code and message under the given namespace prefix.
   */
  private static XMLStringBufferWriter generateFaultDetail(String nsPrefix,String code,String msg)
  {
    XMLStringBufferWriter  xw = new XMLStringBufferWriter();

    xw.setCurrentPrefix(nsPrefix);

    xw.openElement("error-response"); //$NON-NLS-1$
    xw.writeElement("code",code); //$NON-NLS-1$
    xw.writeElement("message",msg); //$NON-NLS-1$
    xw.closeElement("error-response"); //$NON-NLS-1$

    return xw;
  }

  private SoapWriter()
  {
    // No-op - can't instantiate
  }
}
