/*
 * Writes a data session as one root XML element and passes the session, as a DataObjectContainer,
 * to an ObjectListExporter that writes the child list. Setters supply the root name, optional
 * namespace, list exporter and object type before generate is called. generate(DataSession) runs
 * the writer-based form over an in-memory string buffer.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A generic XML exporter.
 *
 */
public final class DataModelExporter2 implements Serializable, DataModelExporter
{
    private String m_XmlName;
    private String m_XmlNamespace;

    private ObjectListExporter m_ObjectListExporter;
    private String m_ObjectType;

    private static final long serialVersionUID = -4939858486785011916L;

    public void setObjectListExporter(ObjectListExporter objectListExporter)
    {
        m_ObjectListExporter = objectListExporter;
    }

    public void setObjectType(String type)
    {
        m_ObjectType = type;
    }

    public String generate(DataSession session) throws XMLStreamException
    {
        StringWriter ioWriter = new StringWriter();
        XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(ioWriter);
        generate(xmlWriter, session);
        xmlWriter.close();

        return ioWriter.toString();
    }

    public void generate(XMLStreamWriter writer, DataSession session) throws XMLStreamException
    {
        String rootTag = m_XmlName;

        writer.writeStartElement(rootTag);

        // A null namespace is skipped, so the root then carries no xmlns attribute.
        if (m_XmlNamespace != null)
            writer.writeAttribute("xmlns", m_XmlNamespace);

        if (m_ObjectListExporter != null)
            generateListContainer(writer, session);

        writer.writeEndElement();
    }

    private void generateListContainer(XMLStreamWriter writer, DataObjectContainer container)
            throws XMLStreamException
    {
        // The list exporter repeats this check against its own type. When this check fails, the
        // root has no wrapper element. When it passes, the root gets the list exporter's wrapper,
        // which may be empty.
        if (container.isComplete(m_ObjectType))
            m_ObjectListExporter.generateList(writer, container);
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
