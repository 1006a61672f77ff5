/*
 * Builds the SOAP request for the GetIO call from a template holding the escaped credentials,
 * object id, metadata flag, user id and mapping name. It posts the request through
 * SiebelServiceUtil.callService and wraps the reply in a SiebelGetIOServiceReader, which has
 * already parsed the error fields. The four-argument call packs its values into
 * SiebelGetIOServiceParams and delegates to the generic call, so both paths share one request
 * builder. Credentials, URL and timeout are set once in the constructor and reused for every call.
 */
package com.oracle.determinations.siebel.io.web;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;

/**
 * Call the PolicyAutomationGetIO service.
 * <p/>
 * The returned reader can be advanced to the "ListOfPolicyAutomationRepositoryIntegrationObjectIo" element,
 * from which the Siebel IO metadata can be read.
 */
public final class SiebelGetIOService implements SiebelInputService
{
    private static final String GET_IO_SOAPACTION = "\"document/http://oracle.com/determinations/io:PolicyAutomationGetIO\"";

    private final String m_SecUserName;

    private final String m_SecPassword;

    private final String m_ServiceURL;

    private final int m_ReadTimeout;

    public SiebelGetIOService(String secUserName, String secPassword, String serviceURL, int readTimeout)
    {
        m_SecUserName = secUserName;
        m_SecPassword = secPassword;
        m_ServiceURL = serviceURL;
        m_ReadTimeout = readTimeout;
    }

    public SiebelGetIOServiceReader call(String userName, String mappingName, String objectId, boolean getmetadata) throws IOException, ServiceCallException, XMLStreamException
    {
        SiebelGetIOServiceParams params =
                new SiebelGetIOServiceParams().withUserName(userName).withMappingName(mappingName).withObjectId(objectId).withMetadata(getmetadata);
        // The cast holds because the generic call always returns a SiebelGetIOServiceReader.
        return (SiebelGetIOServiceReader) call(params);
    }

    public SiebelServiceReader call(SiebelServiceParameters params)
                       throws IOException, ServiceCallException, XMLStreamException
    {
        // Any parameter type other than SiebelGetIOServiceParams fails here with
        // ClassCastException before anything is sent.
        String requestString = getRequest((SiebelGetIOServiceParams)params);
        InputStream returnStream = SiebelServiceUtil.callService(m_ServiceURL, GET_IO_SOAPACTION, requestString, m_ReadTimeout);
        return new SiebelGetIOServiceReader(returnStream);
    }


    private String getRequest(SiebelGetIOServiceParams params)
    {
        // Metadata is requested with Y; false leaves the GetIOMetaData element empty instead of
        // sending N.
        String metaStr = params.getMetadata() ? "Y" : "" ;
        // The argument order fixes the placeholder mapping: {0} user, {1} password, {2} object id,
        // {3} flag, {4} user id, {5} mapping name. Only metaStr skips escaping, since it is either
        // Y or empty.
        return MessageFormat.format(REQUEST_TEMPLATE, escapeXml(m_SecUserName), escapeXml(m_SecPassword),
                                    escapeXml(params.getObjectId()), metaStr,
                                    escapeXml(params.getUserName()), escapeXml(params.getMappingName()));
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
     * The template must stay free of single quotes and literal braces, which MessageFormat reads
     * as pattern syntax and which would stop later placeholders from being filled.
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
        "            <wsse:SessionType>None</wsse:SessionType>\n" +
        "         </wsse:UsernameToken>\n" +
        "      </wsse:Security>\n" +
        "   </soapenv:Header>\n" +
        "   <soapenv:Body>\n" +
        "      <io:PolicyAutomationGetIO_Input>\n" +
        "         <io:ObjectContextId>{2}</io:ObjectContextId>\n" +
        "         <io:GetIOMetaData>{3}</io:GetIOMetaData>\n" +
        "         <io:User_spcID>{4}</io:User_spcID>\n" +
        "         <io:MappingName>{5}</io:MappingName>\n" +
        "      </io:PolicyAutomationGetIO_Input>\n" +
        "   </soapenv:Body>\n" +
        "</soapenv:Envelope>";
}
