package com.oracle.determinations.server.util.soap;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.util.format.DateFormattingUtils;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.TimeZone;

/**
 * Builds SOAP 1.1 envelopes and faults. Namespaces are declared only on the Envelope in
 * writeSoapPacket, and the other writers rely on that.
 */
public final class SoapUtils {

    // location of the SOAP envelope schema
    public static final String SOAP_SCHEMA = "templates/wsdl/external/envelope.xsd";

    // SOAP Envelope
    public static final String SOAP_ENVELOPE_ELEMENT = "Envelope";
    public static final String SOAP_HEADER_ELEMENT = "Header";
    public static final String SOAP_BODY_ELEMENT = "Body";

    // SOAP Fault
    public static final String SOAP_FAULT_ELEMENT = "Fault";

    public static final String FAULT_CODE_ELEMENT = "faultcode";
    public static final String FAULT_STRING_ELEMENT = "faultstring";
    public static final String FAULT_DETAIL_ELEMENT = "detail";
    public static final String FAULT_CLIENT_VAL = "Client";
    public static final String FAULT_SERVER_VAL = "Server";

    // namespace/prefixes
    public static final String SOAP_ENV_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP_ENV_PREFIX = "SOAP-ENV";
    /**
     * DSSoapRequest lowercases local names before comparing them with these three, so they must
     * stay lowercase.
     */
    public static final String I18N_INTERNATIONAL_ELEMENT = "international";
    public static final String I18N_LOCALE_ELEMENT = "locale";
    public static final String I18N_TIMEZONE_ELEMENT = "tz";
    public static final String I18N_NAMESPACE = "http://www.w3.org/2005/09/ws-i18n";
    public static final String I18N_PREFIX = "i18n";

    /**
     * Sent in place of the code and message of any exception that is not a
     * DeterminationsServerException.
     */
    private static final String GENERIC_ERROR_CODE = "com.oracle.determinations.exception.Generic";
    private static final String GENERIC_ERROR_MESSAGE = "An error has occurred processing this request.";

    /**
     * Invoked to construct and write a SOAP header packet using specified the
     * locale and timezone information.
     * 
     * @param locale
     *            the locale
     * @param timezone
     *            the timezone
     * @param writer
     *            the writer to write the packet to.
     */
    public static void writeSoapHeader(String locale, TimeZone timezone,
            XmlStringWriter writer) {

        // The Header element is written even with no locale, leaving it empty. The timezone is
        // written only together with a locale.
        try {

            writer.setCurrentPrefix(SOAP_ENV_PREFIX);
            writer.openElement(SOAP_HEADER_ELEMENT);

            if (locale != null) {
                writer.setCurrentPrefix(I18N_PREFIX);
                writer.openElement(SoapUtils.I18N_INTERNATIONAL_ELEMENT);
                // the locale is written with '_' separators (xxx_YY)
                String fixLocaleString = locale.replace('-', '_');
                // For example, "en-US" is written as "en_US".
                writer.writeElement(I18N_LOCALE_ELEMENT, fixLocaleString);
                if (timezone != null) {
                    writer.writeElement(I18N_TIMEZONE_ELEMENT,
                            DateFormattingUtils.toRFC822TimeZone(timezone));
                }
                writer.closeElement(SoapUtils.I18N_INTERNATIONAL_ELEMENT);
            }

            // The i18n prefix may still be current, and closing Header needs SOAP-ENV.
            writer.setCurrentPrefix(SOAP_ENV_PREFIX);
            writer.closeElement(SOAP_HEADER_ELEMENT);

        } catch (Exception ex) {
            // Any failure while writing surfaces as a serialization exception.
            throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
        }
    }

    /**
     * Invoked to create and write a complete SOAP packet based on the specified
     * payload (the SOAP Body content).
     * 
     * @param language
     *            the locale of the calling context
     * @param timezone
     *            the timezone of the calling context
     * @param nsPrefix
     *            the namespace prefix that will be declared
     * @param ns
     *            the namespace
     * @param xmlBody
     *            the body payload
     * @return a string representing the SOAP packet
     */
    @SuppressWarnings("deprecation")
    public static String writeSoapPacket(String language, TimeZone timezone,
            String nsPrefix, String ns, XmlStringWriter xmlBody) {

        XmlStringWriter xw = new XmlStringWriter();

        // Declaring all three namespaces on the Envelope lets the header's i18n elements and the
        // caller's body or fault elements use their prefixes without further declarations.
        String[] attrs = { "xmlns:" + SOAP_ENV_PREFIX, "xmlns:" + I18N_PREFIX,
                "xmlns:" + nsPrefix };
        String[] vals = { SOAP_ENV_NAMESPACE, I18N_NAMESPACE, ns };

        xw.setCurrentPrefix(SOAP_ENV_PREFIX);
        xw.openElement(SOAP_ENVELOPE_ELEMENT, attrs, vals);

        writeSoapHeader(language, timezone, xw);

        // Set again so the Body and the Envelope close do not depend on the prefix writeSoapHeader
        // leaves current.
        xw.setCurrentPrefix(SOAP_ENV_PREFIX);
        xw.openElement(SOAP_BODY_ELEMENT);
        // The body is inserted unescaped, so it must already be well-formed XML that uses only the
        // declared prefixes.
        xw.rawWrite(xmlBody.toString());
        xw.closeElement(SOAP_BODY_ELEMENT);

        xw.closeElement(SOAP_ENVELOPE_ELEMENT);

        return xw.toString();
    }

    /**
     * Invoked to create a SOAP fault packet.
     * 
     * @param faultCode
     *            the SOAP fault code
     * @param faultMessage
     *            the SOAP fault message
     * @param xwFaultDetail
     *            the SOAP error detail
     * @return the SOAP fault packet
     */
    public static XmlStringWriter writeSoapFault(String faultCode,
            String faultMessage, XmlStringWriter xwFaultDetail) {

        XmlStringWriter xw = new XmlStringWriter();

        // The prefix is part of the element name, not set on the writer. The result therefore
        // relies on an enclosing envelope declaring SOAP-ENV, as writeSoapPacket does.
        xw.openElement(SOAP_ENV_PREFIX + ':' + SOAP_FAULT_ELEMENT);
        xw.writeElement(FAULT_CODE_ELEMENT, faultCode);
        xw.writeElement(FAULT_STRING_ELEMENT, faultMessage);
        xw.openElement(FAULT_DETAIL_ELEMENT);
        // The detail writer is embedded raw, with no escaping.
        xw.rawWrite(xwFaultDetail);
        xw.closeElement(FAULT_DETAIL_ELEMENT);
        xw.closeElement(SOAP_ENV_PREFIX + ':' + SOAP_FAULT_ELEMENT);

        return xw;
    }

    /**
     * Invoked to create a SOAP fault packet for the specified exception.
     * 
     * @param nsPrefix
     *            the namespace prefix for the SOAP exception detail
     * @param ex
     *            the exception
     * @return the SOAP fault packet
     */
    public static XmlStringWriter writeSoapFault(String nsPrefix, Exception ex) {

        String faultMsg;
        String faultCode;
        XmlStringWriter xwFaultDetail;

        // Code and message of a DeterminationsServerException reach the client. Any other
        // exception is reported only with the generic code and message.
        if (ex instanceof DeterminationsServerException) {
            DeterminationsServerException pex = (DeterminationsServerException)ex;
            faultMsg = pex.getMessage();
            xwFaultDetail = generateFaultDetail(nsPrefix, pex.getCode(),
                    faultMsg);
            // A SoapClientException maps to "SOAP-ENV:Client", and every other server exception
            // maps to "SOAP-ENV:Server".
            faultCode = SOAP_ENV_PREFIX
                    + (ex instanceof SoapClientException ? ':' + FAULT_CLIENT_VAL
                            : ':' + FAULT_SERVER_VAL);
        } else {
            faultMsg = GENERIC_ERROR_MESSAGE;
            faultCode = SOAP_ENV_PREFIX + ':' + FAULT_SERVER_VAL;
            xwFaultDetail = generateFaultDetail(nsPrefix, GENERIC_ERROR_CODE,faultMsg);
        }

        return writeSoapFault(faultCode, faultMsg, xwFaultDetail);
    }

    private static XmlStringWriter generateFaultDetail(String nsPrefix,
            String code, String msg) {

        XmlStringWriter xw = new XmlStringWriter();

        // nsPrefix must be declared by the enclosing document, as writeSoapPacket does for its own
        // nsPrefix.
        xw.setCurrentPrefix(nsPrefix);
        xw.openElement("error-response");
        xw.writeElement("code", code);
        xw.writeElement("message", msg);
        xw.closeElement("error-response");

        return xw;
    }

}
