/*
 * Loads a flat document into a DataSession. parse looks for the container element named m_XmlName
 * among the sibling elements at the first level. parseList then creates one session child instance
 * of m_ObjectType for each matching object element, and hands the cursor to the ObjectImporter to
 * fill it. The setters must run before parse, because m_XmlName is dereferenced directly.
 */
package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;
import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/** <p/>
 * Handles flat object trees.
 *
 */
public final class DataModelImporter1 implements ObjectContainer, Serializable, DataModelImporter
{

    // ------------- static members ---------------------

    /** Get a Logger instance.
     */
    private static final Logger log = Logger.getLogger(DataModelImporter1.class);

    // ------------- instance members ---------------------

    private String m_XmlName;
    /**
     * Type name passed to the session both to create each child instance and to mark that type
     * complete after the list is read.
     */
    private String m_ObjectType;
    private ObjectImporter m_ObjectImporter;
    /**
     * Completeness flag reported for the object type only when the list holds no matching
     * children; defaults to true.
     */
    private boolean m_CompleteOnEmpty = true;


    // ------------- constructors / initializers ---------------------

    public DataModelImporter1()
    {
    }

    // ------------- getters / setters ---------------------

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


    // ------------- public methods ---------------------

    /** {@inheritDoc} */
    public void parse(String xmlData, DataSession session) throws XMLStreamException
    {
        Reader stringReader = new StringReader(xmlData);
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Do not resolve external entities from the incoming document
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader xmlReader = factory.createXMLStreamReader(stringReader);
        // The string overload only builds a stream reader and leaves all element handling to the
        // stream overload.
        parse(xmlReader, session);
    }

    /** {@inheritDoc} */
    public void parse(XMLStreamReader reader, DataSession session) throws XMLStreamException
    {
        //Find the initial container element
        int event = reader.nextTag();
        // nextTag skips whitespace and comments to the first element, and the loop keeps visiting
        // sibling elements at that level while each step lands on a start tag.
        while (event == XMLStreamReader.START_ELEMENT) {
            if (m_XmlName.equals(reader.getLocalName())) {
                // With no object importer configured, a matching container is passed over and
                // nothing is added to the session.
                if (m_ObjectImporter != null) {
                    parseList(reader, session);
                }
            } else {
                XMLUtils.skipInnerXML(reader);
            }
            event = reader.next();
        }
    }

    private void parseList(XMLStreamReader reader, DataSession session) throws XMLStreamException
    {
        int event = reader.nextTag();
        String xmlName = m_ObjectImporter.getXmlName();
        int children = 0;
        while (event == XMLStreamReader.START_ELEMENT) {
            // Only elements whose name equals the object importer's XML name become instances;
            // e.g. a list holding two matching elements and one other creates two instances and
            // skips the third.
            if (xmlName.equals(reader.getLocalName())) {
                DataObjectInstance childInstance = session.createChildObjectInstance(m_ObjectType);

                m_ObjectImporter.parse(reader, childInstance);

                children++;
            } else { //Skip elements other than the expected object element
                XMLUtils.skipInnerXML(reader);
            }

            event = reader.nextTag();
        }

        // Any child at all marks the type complete; only an empty list consults m_CompleteOnEmpty.
        if (children > 0) {
            session.markComplete(m_ObjectType, true);
        } else {
            session.markComplete(m_ObjectType, m_CompleteOnEmpty);
        }


        // An empty list is still marked on the session before this exception is thrown, so the
        // caller gets both the completeness mark and the failure.
        if (children == 0) {
            throw new XMLStreamException("Failed to load data: the integration object does not contain any session data");
        }
    }

    // ------------- java.lang.Object overrides ---------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DataModelImporter1 ");
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append(", m_ObjectImporter = ").append(m_ObjectImporter);
        sb.append(", m_ObjectType = '").append(m_ObjectType).append('\'');
        sb.append(", m_CompleteOnEmpty = ").append(m_CompleteOnEmpty);
        sb.append('}');
        return sb.toString();
    }

    /** Version field for Serializable.
     *
     */
    private static final long serialVersionUID = -1776538817794840215L;
}
