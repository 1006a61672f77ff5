/*
 * Sends one PolicyAutomationSaveIO SOAP request. open validates the parameters and builds a writer
 * over an in-memory buffer, and the caller writes the request through that writer. call then posts
 * the buffered bytes to the service URL with the SOAP action and read timeout, and wraps the reply
 * in a reader. open must come before call, and each open replaces both the buffer and the writer.
 */
package com.oracle.determinations.siebel.io.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

/**
 * Call the PolicyAutomationSaveIO service: open gives the writer the request is written through,
 * call sends it and reads the reply.
 */
public final class SiebelSaveIOService implements SiebelOutputService
{
    private static final String SOAPACTION = "\"document/http://oracle.com/determinations/io:PolicyAutomationSaveIO\"";

    private final String m_SecUserName;
    private final String m_SecPassword;
    private final String m_ServiceURL;
    private final int m_ReadTimeout;

    /**
     * Receives whatever the writer has flushed. call sends exactly these bytes, so the writer's
     * finish, which flushes, belongs before call.
     */
    private ByteArrayOutputStream m_Request;
    private SiebelSaveIOServiceWriter m_Writer;

    public SiebelSaveIOService(String secUserName, String secPassword, String serviceURL, int readTimeout)
    {
        m_SecUserName = secUserName;
        m_SecPassword = secPassword;
        m_ServiceURL = serviceURL;
        m_ReadTimeout = readTimeout;
    }

    /**
     * Any other parameter type fails the cast with ClassCastException.
     */
    public SiebelSaveIOServiceWriter open(SiebelServiceParameters parameters)
            throws IOException, ServiceCallException, XMLStreamException, FactoryConfigurationError
    {
        SiebelSaveIOServiceParams params = (SiebelSaveIOServiceParams) parameters;
        params.validate();
        m_Request = new ByteArrayOutputStream();
        m_Writer = new SiebelSaveIOServiceWriter(m_Request, m_SecUserName, m_SecPassword, params);
        return m_Writer;
    }

    public SiebelSaveIOServiceWriter getWriter()
    {
        return m_Writer;
    }

    public SiebelSaveIOServiceReader call() throws IOException, ServiceCallException, XMLStreamException
    {
        if(m_Writer == null)
            throw new IllegalStateException("open must be called before call");
        // Nothing here checks that the document was finished; the buffer is sent as it stands at
        // this moment.
        return new SiebelSaveIOServiceReader(SiebelServiceUtil.callService(m_ServiceURL, SOAPACTION, m_Request.toByteArray(), m_ReadTimeout));
    }
}
