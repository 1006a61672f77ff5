/*
 * Reads a list element such as ListOfAccount. For each child whose name equals the object
 * importer's XML name, it creates a child instance of m_ObjectType on the given container and lets
 * the ObjectImporter fill it; other children are skipped. It then marks the type complete on the
 * container and returns how many instances it made. DataModelImporter2 sums these counts over all
 * lists.
 */
package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** <p/>
 * A structural element found in the IO XML Data Document that conveys zero, one or more objects,
 * e.g. &lt;ListOfAccount&gt;&lt;Account&gt;&lt;/Account&gt;&lt;/ListOfAccount&gt;.
 *
 */
public final class ObjectListImporter implements ObjectContainer, ElementImporter, Serializable
{

    // ------------- instance members ---------------------

    private String m_XmlName;
    private String m_ObjectType;
    private ObjectImporter m_ObjectImporter;
    private boolean m_CompleteOnEmpty = true;


    // ------------- constructors / initializers ---------------------

    public ObjectListImporter()
    {
    }

    // ------------- public methods ---------------------    

    /** {@inheritDoc} */
    public void parse(XMLStreamReader reader, DataObjectInstance instance) throws XMLStreamException
    {
        // Used as an element importer inside an ObjectImporter, the list's children hang off the
        // enclosing instance, and the count is discarded.
        parseList(reader, instance);
    }


    /** Parses the list contents, using the supplied {@link XMLStreamReader reader} instance*/
    public int parseList(XMLStreamReader reader, DataObjectContainer container) throws XMLStreamException
    {
        int event = reader.nextTag();
        String xmlName = m_ObjectImporter.getXmlName();
        int children = 0;

        while (event == XMLStreamReader.START_ELEMENT) {
            if (xmlName.equals(reader.getLocalName())) {
                // Every matching element adds a child, even an empty one, since the instance is
                // created before its contents are read.
                DataObjectInstance childInstance = container.createChildObjectInstance(m_ObjectType);

                m_ObjectImporter.parse(reader, childInstance);

                children++;
            } else { //Skip elements other than the expected object element
                XMLUtils.skipInnerXML(reader);
            }

            event = reader.nextTag();
        }


        // An empty list is not an error here; it is marked with m_CompleteOnEmpty. For example,
        // zero matching elements with the flag set to false marks the type incomplete and returns
        // 0.
        if (children > 0) {
            container.markComplete(m_ObjectType, true);
        } else {
            container.markComplete(m_ObjectType, this.m_CompleteOnEmpty);
        }

        // Callers such as DataModelImporter2 throw only when the count summed across all lists is
        // zero.
        return children;
    }


    public String getXmlName()
    {
        return m_XmlName;
    }

    public void setXmlName(String xmlName)
    {
        m_XmlName = xmlName;
    }

    public void setObjectType(String objectType)
    {
        m_ObjectType = objectType;
    }

    public void setObjectImporter(ObjectImporter objectImporter)
    {
        m_ObjectImporter = objectImporter;
    }

    public void setCompleteOnEmpty(boolean complete)
    {
        m_CompleteOnEmpty = complete;
    }


    // ------------- java.lang.Object overrides ---------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ObjectListImporter ");
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append(", m_ObjectImporter = ").append(m_ObjectImporter);
        sb.append(", m_ObjectType = '").append(m_ObjectType).append('\'');
        sb.append(", m_CompleteOnEmpty = ").append(m_CompleteOnEmpty);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Version field for Serializable.
     *
     */
    private static final long serialVersionUID = 7078871002169447444L;
}
