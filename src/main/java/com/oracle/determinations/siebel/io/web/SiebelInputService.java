package com.oracle.determinations.siebel.io.web;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public interface SiebelInputService
{
    /**
     * Sends a request built from the given parameters and returns a reader over the reply.
     */
    public SiebelServiceReader call(SiebelServiceParameters params)
            throws IOException, ServiceCallException, XMLStreamException;
}
