/*
 * Writes a data session as one root XML element whose children come from an ObjectExporter applied
 * to each child object instance of a configured type. The setters supply name, namespace, exporter
 * and type before generate is called, and generate(DataSession) runs the writer-based form over an
 * in-memory buffer. Children are written only when the session, read as a DataObjectContainer,
 * reports the type as complete.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A generic XML exporter.
 *
 */
public final class DataModelExporter1 implements ObjectContainer, Serializable, DataModelExporter
{
    private String m_XmlName;
    private String m_XmlNamespace;

    private ObjectExporter m_ObjectExporter;
    private String m_ObjectType;

    private static final long serialVersionUID = 9071177005822203267L;

    public void setObjectExporter(ObjectExporter objectExporter)
    {
        m_ObjectExporter = objectExporter;
    }

    public void setObjectType(String type)
    {
        m_ObjectType = type;
    }

    @Override
    public String generate(DataSession session) throws XMLStreamException
    {
        StringWriter ioWriter = new StringWriter();
        // No start-document call is made, so the returned text begins at the root element, with no
        // XML declaration.
        XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(ioWriter);
        generate(xmlWriter, session);
        // Closed before the buffer is read so that no output still held by the XML writer is left
        // out.
        xmlWriter.close();

        return ioWriter.toString();
    }

    @Override
    public void generate(XMLStreamWriter writer, DataSession session) throws XMLStreamException
    {
        String rootTag = m_XmlName;

        writer.writeStartElement(rootTag);
        // Written as a plain attribute named xmlns, which declares a default namespace on the
        // root.
        writer.writeAttribute("xmlns", m_XmlNamespace);

        if (m_ObjectExporter != null)
            generateList(writer, session);

        writer.writeEndElement();
    }

    private void generateList(XMLStreamWriter writer, DataObjectContainer container)
            throws XMLStreamException
    {
        // An incomplete type writes nothing here, so the root stays without children.
        if (container.isComplete(m_ObjectType))
        {
            List instances = container.getChildObjectInstances(m_ObjectType);

            for (Object o : instances)
            {
                // Each list entry must be a DataObjectInstance or this cast throws
                // ClassCastException.
                DataObjectInstance genOI = (DataObjectInstance) o;
                m_ObjectExporter.generate(writer, genOI);
            }
        }
    }

    public void setXmlName(String xmlName)
    {
        m_XmlName = xmlName;
    }

    public void setXmlNamespace(String xmlNamespace)
    {
        m_XmlNamespace = xmlNamespace;
    }
}
