package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Importers can be specified for Attributes and Objects. Each {@link DataModelImporter}'s importers expect a particular structure, and will
 * not respond to XML fragments it does not know.
 *
 */
public interface Importer
{

    /**
     * Parses the element or attribute's input XML payload, using the supplied {@link XMLStreamReader}.
     *
     */
    public abstract void parse(XMLStreamReader reader, DataObjectInstance instance) throws XMLStreamException;


    /**
     * ObjectImporter keys element importers by this name when they are added, so it must be set
     * before registering.
     */
    public abstract String getXmlName();


    public abstract void setXmlName(String xmlName);

}
