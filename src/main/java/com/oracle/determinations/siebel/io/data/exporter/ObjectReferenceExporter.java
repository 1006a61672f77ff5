/*
 * Writes a wrapper element holding the objects an instance refers to through a named relationship.
 * The relationship's ids are read from the instance and looked up in the instance's session under
 * the configured object type. Each object found is written by the configured ObjectExporter.
 * Exporter, type, relationship and name are set before generate is called.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports the object instances referenced through a relationship.
 *
 */
public final class ObjectReferenceExporter implements ElementExporter, ObjectContainer, Serializable
{
    private String m_XmlName;
    private ObjectExporter m_ObjectExporter;
    private String m_ObjectType;
    private String m_Relationship;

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

    public void setRelationship(String relationship)
    {
        m_Relationship = relationship;
    }

    @Override
    public void generate(XMLStreamWriter writer, DataObjectInstance instance) throws XMLStreamException
    {
        writer.writeStartElement(m_XmlName);

        Collection objectIds = instance.getObjectIdsByRelationship(m_Relationship);

        // A null id collection, like an empty one, leaves an empty wrapper element.
        if (objectIds != null)
        {
            DataSession dataSession = instance.getSession();

            for (Object o : objectIds)
            {
                // Each id must be a String, or this cast throws ClassCastException.
                String id = (String) o;

                DataObjectInstance genOI = dataSession.findObjectInstance(m_ObjectType, id);

                // Ids that match no object in the session are skipped, with no output and no
                // error.
                if (genOI != null)
                    m_ObjectExporter.generate(writer, genOI);
            }
        }

        writer.writeEndElement();
    }

    /**
     * Get Name of the root element for this track of Handling the attributes and elements
     * For example: "fs:Item"
     * @return String representing XML Tag for the childs of this Object Record
     */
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
