/*
 * Writes a wrapper element holding one element per child object instance of a configured type,
 * each produced by the configured ObjectExporter. It can run as an element exporter inside an
 * ObjectExporter, with the current instance as container. It can also be called through
 * generateList directly, as DataModelExporter2 does with a whole session.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;

import java.io.Serializable;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports a list of child object instances.
 *
 */
public final class ObjectListExporter implements ElementExporter, ObjectContainer, Serializable
{
    private String m_XmlName;
    private ObjectExporter m_ObjectExporter;
    private String m_ObjectType;

    private static final long serialVersionUID = -500887933291839503L;

    @Override
    public void setObjectExporter(ObjectExporter exporter)
    {
        m_ObjectExporter = exporter;
    }

    @Override
    public void setObjectType(String type)
    {
        m_ObjectType = type;
    }

    @Override
    public void generate(XMLStreamWriter writer, DataObjectInstance instance) throws XMLStreamException
    {
        generateList (writer, instance);
    }

    public void generateList(XMLStreamWriter writer, DataObjectContainer instance)
            throws XMLStreamException
    {
        // The wrapper is written even when the type is incomplete, giving an empty wrapper
        // element.
        writer.writeStartElement(m_XmlName);

        if (instance.isComplete(m_ObjectType))
        {
            List instances = instance.getChildObjectInstances(m_ObjectType);

            for (Object o : instances)
            {
                DataObjectInstance genOI = (DataObjectInstance) o;
                // Children are written in the order of the list the container returns.
                m_ObjectExporter.generate(writer, genOI);
            }
        }

        writer.writeEndElement();
    }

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
}
