package com.oracle.determinations.siebel.io.web;

import javax.xml.stream.XMLStreamReader;

/**
 * Reads the reply of a Siebel service call. On construction it has read up to the error code and
 * message of the reply; the service's own methods read on from there.
 */
public interface SiebelServiceReader
{
    boolean hasError();

    String getErrorCode();

    String getErrorMessage();

    int getStatus();

    XMLStreamReader getXMLStreamReader();

    /**
     * Closes the reader, not the stream beneath it.
     */
    void close();
}
