package com.oracle.determinations.siebel.io.web;

import java.io.IOException;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

/**
 * Interface for a service whose SOAP request document is written through a {@link SiebelServiceWriter}
 * obtained from {@link #open}, before the call is made and its reply read.
 */
public interface SiebelOutputService
{
    SiebelServiceWriter open(SiebelServiceParameters parameters)
            throws IOException, ServiceCallException, XMLStreamException, FactoryConfigurationError;

    /**
     * Call only after open has returned a writer and the request has been written through it.
     */
    SiebelServiceReader call () throws IOException, ServiceCallException, XMLStreamException;

    SiebelServiceWriter getWriter();
}
