package com.oracle.determinations.siebel.io.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

/**
 * Shared parts of the Siebel IO services: the SOAP 1.1 POST and the error fields that open every
 * service output element.
 */
public final class SiebelServiceUtil
{
    public static final String ERROR_CODE_EL = "Error_spcCode";
    public static final String ERROR_MESSAGE_EL = "Error_spcMessage";

    private SiebelServiceUtil()
    {
    }

    /**
     * Posts the request document with the given SOAPAction and returns the reply body. A reply
     * with an HTTP error status throws ServiceCallException carrying the error body.
     *
     * @param readTimeout read and connect timeout in milliseconds; 0 waits without limit
     */
    public static InputStream callService(String serviceURL, String soapAction, String request, int readTimeout)
            throws IOException, ServiceCallException
    {
        return callService(serviceURL, soapAction, request.getBytes(StandardCharsets.UTF_8), readTimeout);
    }

    public static InputStream callService(String serviceURL, String soapAction, byte[] request, int readTimeout)
            throws IOException, ServiceCallException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(serviceURL).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(readTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        conn.setRequestProperty("SOAPAction", soapAction);
        conn.setFixedLengthStreamingMode(request.length);
        OutputStream out = conn.getOutputStream();
        try
        {
            out.write(request);
        }
        finally
        {
            out.close();
        }
        int status = conn.getResponseCode();
        if(status >= HttpURLConnection.HTTP_BAD_REQUEST)
        {
            InputStream err = conn.getErrorStream();
            throw new ServiceCallException("Siebel service call to " + serviceURL + " failed with HTTP status " + status,
                                           null, err == null ? null : new ByteArrayInputStream(readAll(err)));
        }
        // The body is read whole, so the connection is free once the reply is parsed.
        return new ByteArrayInputStream(readAll(conn.getInputStream()));
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while((n = in.read(b)) > 0)
                buf.write(b, 0, n);
            return buf.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Reads the error code element that follows the output element. An empty code means no error
     * and gives null.
     */
    public static String parseErrorCode(XMLStreamReader reader) throws XMLStreamException
    {
        return parseText(reader, ERROR_CODE_EL);
    }

    /**
     * Reads the error message element that follows the error code. Empty gives null.
     */
    public static String parseErrorMessage(XMLStreamReader reader) throws XMLStreamException
    {
        return parseText(reader, ERROR_MESSAGE_EL);
    }

    private static String parseText(XMLStreamReader reader, String elementName) throws XMLStreamException
    {
        XMLUtils.assertNextTag(reader, elementName, XMLStreamConstants.START_ELEMENT);
        String text = reader.getElementText();
        if(text == null || text.trim().length() == 0)
            return null;
        return text.trim();
    }
}
