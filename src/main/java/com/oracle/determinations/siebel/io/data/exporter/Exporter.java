/*
 * Common contract of the per-object exporters: write part of one object instance to a stream
 * writer under a settable XML name.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface Exporter
{
    void generate(XMLStreamWriter e, DataObjectInstance instance) throws XMLStreamException;

    String getXmlName();

    void setXmlName(String value);
}
