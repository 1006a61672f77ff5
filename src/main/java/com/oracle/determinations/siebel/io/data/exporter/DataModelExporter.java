package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataSession;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Turns a data session into an XML document, either returned as a string or written into a stream
 * writer that the caller supplies and keeps open.
 */
public interface DataModelExporter
{
    /**
     * Write out the session content to a XML document.
     *
     * @param instance the data session to write out.
     * @return The constructed XML document.
     *
     * @throws javax.xml.stream.XMLStreamException
     *         if there was an error writing the document.
     */
    String generate(DataSession instance) throws XMLStreamException;


    /**
     * Write out the session content to a XML stream.
     *
     * @param writer the writer for the XML document.
     * @param instance the data session to write out.
     *
     * @throws javax.xml.stream.XMLStreamException
     *         if there was an error writing the document.
     */
    void generate(XMLStreamWriter writer, DataSession instance) throws XMLStreamException;
}
