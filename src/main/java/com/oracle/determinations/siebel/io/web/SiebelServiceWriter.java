package com.oracle.determinations.siebel.io.web;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the request document of a {@link SiebelOutputService}. writeHeader opens the document and
 * the service's input element; finish closes them.
 */
public interface SiebelServiceWriter
{
    XMLStreamWriter writeHeader() throws XMLStreamException;

    XMLStreamWriter getXMLStreamWriter();

    void finish() throws XMLStreamException;
}
