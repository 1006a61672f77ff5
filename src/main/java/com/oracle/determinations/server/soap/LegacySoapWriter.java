package com.oracle.determinations.server.soap;

import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.util.format.DateFormattingUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.TimeZone;

/**
 * The class <code>LegacySoapWriter</code> is capable of serializing
 * documents with the language and timezone embedded into the SOAP header in the legacy i18n format.
 */
public final class LegacySoapWriter {
	
	/**
	 * Writes a SOAP Header with the specified language and time zone to the provided xml
	 * writer. The time zone will be serialized using a RFC 822 offset.
	 * 
	 * @param locale
	 *            the language of the request (as a locale)
	 * @param timezone
	 *            the time zone
	 * @param writer
	 *            the xml writer to use
	 */
	public static void writeSoapHeader(String locale, TimeZone timezone, XMLStringBufferWriter writer) {
		try {
		 
			// Write <SOAP-ENV:Header>
			writer.setCurrentPrefix("SOAP-ENV");
			writer.openElement("Header");
			// Without a locale no international block is written, so a time zone passed on its own
			// is dropped. The Header element is still emitted, empty.
			if(locale != null) {
				writer.setCurrentPrefix("i18n");
				writer.openElement("international");
				// Dashes become underscores, e.g. "en-US" is written as "en_US".
				writer.writeElement("locale", locale.replace('-', '_'));
				if(timezone != null)
				  writer.writeElement("tz", DateFormattingUtils.toRFC822TimeZone(timezone));
				writer.closeElement("international");
			}
			// The prefix is restored so the closing tag matches SOAP-ENV:Header.
			writer.setCurrentPrefix("SOAP-ENV");
			
			writer.closeElement("Header");
		}
		catch (Exception ex) {
			throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
		}
	}

	
  
  /**
   * Given a payload supplied as an XML string
   * serializes a SOAP envelope with included locale and timezone as the header.
   * 
   * @param language the language for the SOAP header
   * @param timezone the time zone for the SOAP header
   * @param nsPrefix the prefix of the payload namespace
   * @param ns the payload namespace
   * @param xmlBody the payload written into the SOAP body
   * @return the serialized SOAP envelope
   */
  public static String writeSoapPacket(String language, TimeZone timezone, String nsPrefix, String ns, XMLStringBufferWriter xmlBody) {
    XMLStringBufferWriter xw = new XMLStringBufferWriter();
    // Namespaces are declared on Envelope so the SOAP-ENV, i18n and payload prefixes resolve in
    // both header and body. For example, nsPrefix "typ" declares "xmlns:typ".
    String[] attrs = { "xmlns:SOAP-ENV", "xmlns:i18n", "xmlns:"+nsPrefix };
    String[] vals = { "http://schemas.xmlsoap.org/soap/envelope/", "http://www.w3.org/2005/09/ws-i18n", ns };
    xw.setCurrentPrefix("SOAP-ENV");
    xw.openElement("Envelope",attrs,vals);
    writeSoapHeader(language, timezone, xw);
    xw.setCurrentPrefix("SOAP-ENV");
    xw.openElement("Body");
    // The body is copied raw, without escaping, so it must already be well-formed XML that uses
    // nsPrefix.
    xw.rawWrite(xmlBody.getContents());
    xw.closeElement("Body");
    xw.closeElement("Envelope");
    return xw.getContents();
  }
	
	private LegacySoapWriter() {
	}
}
