/*
 * Writes an object instance's identifier as the text of its own child element, named through
 * setXmlName, so it can sit among other child elements of the open parent.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports the ID of an object instance to a XML element.
 *
 */
public final class IdentityElementExporter implements ElementExporter, Serializable
{
    private String m_XmlName;

    private static final long serialVersionUID = -8451005386152783179L;

    public String getXmlName()
    {
        return m_XmlName;
    }

    public void setXmlName(String name)
    {
        m_XmlName = name;
    }

    public void generate(XMLStreamWriter writer, DataObjectInstance instance) throws XMLStreamException
    {
        writer.writeStartElement(m_XmlName);
        String idValue = instance.getIdentifier();
        // The writer escapes character data, so an identifier such as A&B is written as A&amp;B.
        writer.writeCharacters(idValue);
        writer.writeEndElement();
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("IdentityElementExporter ");
        // For a name of "Id" this gives IdentityElementExporter {m_XmlName = 'Id'}.
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
