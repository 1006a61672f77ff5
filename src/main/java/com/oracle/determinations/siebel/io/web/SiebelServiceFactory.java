/*
 * Keeps one set of credentials, service URL and read timeout, and builds a new service object from
 * them for each request, so calls share no service instance. Each of the two call methods
 * validates its parameters, runs the matching service and casts the reply to that service's
 * reader. The open method returns a save service whose request is still to be written.
 */
package com.oracle.determinations.siebel.io.web;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Makes the IO service calls with one set of credentials, service URL and timeout.
 */
public final class SiebelServiceFactory
{
    private final String m_SecUserName;
    private final String m_SecPassword;
    private final String m_ServiceURL;
    private final int m_ReadTimeout;

    public SiebelServiceFactory(String secUserName, String secPassword, String serviceURL, int readTimeout)
    {
        m_SecUserName = secUserName;
        m_SecPassword = secPassword;
        m_ServiceURL = serviceURL;
        m_ReadTimeout = readTimeout;
    }

    public SiebelGetIOServiceReader call(SiebelGetIOServiceParams params)
            throws IOException, ServiceCallException, XMLStreamException
    {
        // Validation runs first, so a missing parameter throws IllegalStateException before any
        // request is sent.
        params.validate();
        // If call returns another reader type, this cast throws ClassCastException.
        return (SiebelGetIOServiceReader) new SiebelGetIOService(m_SecUserName, m_SecPassword, m_ServiceURL, m_ReadTimeout).call(params);
    }

    public SiebelGetIOMetadataServiceReader call(SiebelGetIOMetadataServiceParams params)
            throws IOException, ServiceCallException, XMLStreamException
    {
        params.validate();
        return (SiebelGetIOMetadataServiceReader) new SiebelGetIOMetadataService(m_SecUserName, m_SecPassword, m_ServiceURL, m_ReadTimeout).call(params);
    }

    /**
     * Returns the save service with its writer open; write the request through getWriter, then
     * call it.
     */
    public SiebelSaveIOService open(SiebelSaveIOServiceParams params)
            throws IOException, ServiceCallException, XMLStreamException
    {
        SiebelSaveIOService service = new SiebelSaveIOService(m_SecUserName, m_SecPassword, m_ServiceURL, m_ReadTimeout);
        service.open(params);
        return service;
    }
}
