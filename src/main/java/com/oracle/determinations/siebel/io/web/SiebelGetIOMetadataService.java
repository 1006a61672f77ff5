/*
 * Builds a SOAP request for the metadata call by filling a template with the escaped credentials
 * and mapping name. It posts the request through SiebelServiceUtil.callService with the configured
 * URL, SOAP action and read timeout, then wraps the reply stream in a
 * SiebelGetIOMetadataServiceReader. call(String) puts the name into a params object and goes
 * through the generic call, so both entry points build the same request. Credentials, URL and
 * timeout are fixed at construction and reused for every call.
 */
package com.oracle.determinations.siebel.io.web;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;

/**
 * Call the PolicyAutomationGetIOMetadata service.
 * <p/>
 * The output returned will contain the metadata for the specified mapping name, without the XMLDoc element.
 */
public final class SiebelGetIOMetadataService implements SiebelInputService
{
    /**
     * Sent as the SOAPAction value; the surrounding double quotes are part of the string itself.
     */
    private static final String SOAPACTION = "\"document/http://oracle.com/determinations/io:PolicyAutomationGetIOMetadata\"";

    private final String m_SecUserName;

    private final String m_SecPassword;

    private final String m_ServiceURL;

    private final int m_ReadTimeout;

    public SiebelGetIOMetadataService(String secUserName, String secPassword, String serviceURL, int readTimeout)
    {
        m_SecUserName = secUserName;
        m_SecPassword = secPassword;
        m_ServiceURL = serviceURL;
        m_ReadTimeout = readTimeout;
    }

    public SiebelGetIOMetadataServiceReader call(String mappingName) throws IOException, ServiceCallException, XMLStreamException
    {
        SiebelGetIOMetadataServiceParams params =
                new SiebelGetIOMetadataServiceParams().withMappingName(mappingName);
        // The cast holds because the generic call below always returns a
        // SiebelGetIOMetadataServiceReader.
        return (SiebelGetIOMetadataServiceReader) call(params);
    }

    public SiebelServiceReader call(SiebelServiceParameters params)
            throws IOException, ServiceCallException, XMLStreamException
    {
        // Only SiebelGetIOMetadataServiceParams may be passed; any other parameter type fails here
        // with ClassCastException before any request is sent.
        String requestString = getRequest((SiebelGetIOMetadataServiceParams)params);
        InputStream returnStream = SiebelServiceUtil.callService(m_ServiceURL, SOAPACTION, requestString, m_ReadTimeout);
        // The reader's constructor starts parsing the reply at once, up to the error code and
        // message, so parsing exceptions from the reply surface from this call.
        return new SiebelGetIOMetadataServiceReader(returnStream);
    }


    private String getRequest(SiebelGetIOMetadataServiceParams params)
    {
        // Every value placed into the template is escaped first, because MessageFormat inserts
        // arguments as they are; for example, a password O'Neil is sent as O&apos;Neil.
        return MessageFormat.format(REQUEST_TEMPLATE, escapeXml(m_SecUserName), escapeXml(m_SecPassword),
                                    escapeXml(params.getMappingName()));
    }

    /**
     * Escapes XML markup characters so a value cannot alter the structure of the request document.
     */
    private static String escapeXml(String value)
    {
        // Null passes through as null rather than becoming an empty string.
        if(value == null) return null;
        // Each character is written once, so an "&" produced here is never escaped again. For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * {0}, {1} and {2} take the user name, password and mapping name. The template must stay free
     * of single quotes and literal braces, because MessageFormat treats them as pattern syntax and
     * would then leave later placeholders unfilled.
     */
    private static final String
            REQUEST_TEMPLATE =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:io=\"http://oracle.com/determinations/io\">\n" +
                    "   <soapenv:Header>\n" +
                    "      <wsse:Security xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/07/secext\">\n" +
                    "         http://schemas.xmlsoap.org/ws/2002/07/secext\n" +
                    "         <wsse:UsernameToken xmlns:wsu=\"http://schemas.xmlsoap.org/ws/2002/07/utility\">\n" +
                    "            <wsse:Username>{0}</wsse:Username>\n" +
                    "            <wsse:Password Type=\"wsse:PasswordText\">{1}</wsse:Password>\n" +
                    "         </wsse:UsernameToken>\n" +
                    "      </wsse:Security>\n" +
                    "   </soapenv:Header>\n" +
                    "   <soapenv:Body>" +
                    "      <io:PolicyAutomationGetIOMetadata_Input>" +
                    "         <io:MappingName>{2}</io:MappingName>" +
                    "      </io:PolicyAutomationGetIOMetadata_Input>" +
                    "   </soapenv:Body>" +
                    "</soapenv:Envelope>";
}
