/*
 * Writes an object instance's identifier as an XML attribute, named through setXmlName, on the
 * element currently open in the writer.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports the ID of an object instance to a XML attribute.
 *
 */

public final class IdentityAttributeExporter implements AttributeExporter, Serializable
{
    private String m_XmlName;

    private static final long serialVersionUID = -8734646168439204814L;

    @Override
    public String getXmlName()
    {
        return m_XmlName;
    }

    @Override
    public void setXmlName(String name)
    {
        m_XmlName = name;
    }

    @Override
    public void generate(XMLStreamWriter writer, DataObjectInstance instance) throws XMLStreamException
    {
        String idValue = instance.getIdentifier();
        // Must run while a start element is still open and before any child content, which is why
        // ObjectExporter runs attribute exporters before element exporters.
        writer.writeAttribute(m_XmlName, idValue);
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("IdentityAttributeExporter ");
        // For a name of "Id" this gives IdentityAttributeExporter {m_XmlName = 'Id'}.
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
