package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports an object instance to a XML element.
 *
 */
public final class ObjectExporter implements ElementExporter, Serializable
{
    private String m_XmlName; // name of the root element (parent element of..)

    // List of Entity Properties exporters
    private List m_Attributes = new ArrayList();
    // List of Child Entities exporters
    private List m_Elements = new ArrayList();

    private static final long serialVersionUID = -3916991286328755859L;

    public String getXmlName()
    {
        return m_XmlName;
    }

    public void setXmlName(String xmlName)
    {
        m_XmlName = xmlName;
    }

    /**
     * Writes one element per instance. Attribute exporters run first, then element exporters, each
     * in the order they were added.
     */
    public void generate(XMLStreamWriter writer, DataObjectInstance instance) throws XMLStreamException
    {
        // start of the parent Element
        writer.writeStartElement(m_XmlName);
        // write attributes of the parent element (Entity's properties)
        for (Object o : m_Attributes)
        {
            // Attributes must come before any child element or text, because a stream writer can
            // only add them to the element just started. This loop must therefore stay ahead of
            // the element loop.
            AttributeExporter e = (AttributeExporter) o;
            e.generate(writer, instance);
        }
        // write all the Child Elements of this parent element
        for (Object o : m_Elements)
        {
            // Element exporters may themselves hold object exporters, so the child tree is built
            // recursively here.
            ElementExporter e = (ElementExporter) o;
            e.generate(writer, instance);
        }
        // end of the parent Element
        writer.writeEndElement();
    }

    public void addAttributeExporter(AttributeExporter attributeExporter)
    {
        m_Attributes.add(attributeExporter);
    }

    public void addElementExporter(ElementExporter elementExporter)
    {
        m_Elements.add(elementExporter);
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("ObjectExporter ");
        sb.append("{m_Attributes = ").append(m_Attributes);
        sb.append(", m_Elements = ").append(m_Elements);
        sb.append(", m_XmlName = '").append(m_XmlName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
