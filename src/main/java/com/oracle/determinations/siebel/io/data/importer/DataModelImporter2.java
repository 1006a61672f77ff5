package com.oracle.determinations.siebel.io.data.importer;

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
 * Handles trees with two levels, one returning a zero-n list of {@code ListOfObjectList} element children
 * (e.g. {@code ListOfAbcd}) that each contains zero-n child elements (e.g. the {@code XyzAbcd} children).
 *
 */
public final class DataModelImporter2 implements Serializable, DataModelImporter
{

    // ------------- static members ---------------------

    /** Get a Logger instance.
     */
    private static final Logger log = Logger.getLogger(DataModelImporter2.class);

    // ------------- instance members ---------------------

    private String m_XmlName;
    private String m_ObjectType;
    /**
     * Parses each list element found under the container and reports how many objects it held.
     */
    private ObjectListImporter m_ObjectListImporter;


    // ------------- constructors / initializers ---------------------

    public DataModelImporter2()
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

    public void setObjectListImporter(ObjectListImporter objectListImporter)
    {
        m_ObjectListImporter = objectListImporter;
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
        parse(xmlReader, session);
    }

    /** {@inheritDoc} */
    public void parse(XMLStreamReader reader, DataSession session) throws XMLStreamException
    {
        //Find the initial container element, which for mode 2 is a single step further down in the XML structure
        int event = reader.nextTag();
        // Only the element named m_XmlName is treated as the container, and m_XmlName must be set
        // first; other top-level elements are skipped whole.
        while (event == XMLStreamReader.START_ELEMENT) {
            if (m_XmlName.equals(reader.getLocalName())) {
                // Without a list importer, a matching container is not parsed.
                if (m_ObjectListImporter != null) {
                    parseListContainer(reader, session);
                }
            } else {
                XMLUtils.skipInnerXML(reader);
            }
            event = reader.next();
        }
    }

    /**
     * Handles one container whose children are list elements, each holding zero or more object
     * elements.
     */
    private void parseListContainer(XMLStreamReader reader, DataSession session) throws XMLStreamException
    {
        int event = reader.nextTag();
        String xmlName = m_ObjectListImporter.getXmlName();
        int children = 0;

        while (event == XMLStreamReader.START_ELEMENT) {
            if (xmlName.equals(reader.getLocalName())) {
                // parseList marks completion for each list itself and returns its object count.
                // Counts add up across repeated list elements, e.g. lists of 0, 3 and 2 objects
                // give 5.
                children += m_ObjectListImporter.parseList(reader, session);
            } else { //Skip elements other than the expected list element
                XMLUtils.skipInnerXML(reader);
            }

            event = reader.nextTag();
        }

        // Fails only when every list was empty or none matched; a single non-empty list is enough
        // to pass.
        if (children == 0) {
            throw new XMLStreamException("Failed to load data: the integration object does not contain any session data");
        }
    }


    // ------------- java.lang.Object overrides ---------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DataModelImporter2 ");
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append(", m_ObjectListImporter = ").append(m_ObjectListImporter);
        sb.append(", m_ObjectType = '").append(m_ObjectType).append('\'');
        sb.append('}');
        return sb.toString();
    }



    /** Version field for Serializable.
     *
     */
    private static final long serialVersionUID = 11039395857094787L;
}
