/*
 * Fills one data object instance from the XML element at the reader's cursor, between startFields
 * and endFields. It first runs every attribute importer against the still-current start tag, in
 * the order they were added. It then walks the child elements and hands each to the element
 * importer registered under that element's local name, skipping children with none registered.
 * Nested ObjectListImporter entries let this recurse into child objects.
 */
package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses the {@link XMLStreamReader XML stream's} object-level elements. They are encountered wherever there is an XML 1:1 mapping to an OPA
 * object, e.g. &lt;ListOfAccount&gt;&lt;Account&gt;.
 *
 */
public final class ObjectImporter implements ElementImporter, Serializable
{

    // ------------- instance members ---------------------

    private List m_Attributes = new ArrayList();
    /**
     * Element importers keyed by XML name; adding two importers with the same name keeps only the
     * last one.
     */
    private Map m_Elements = new HashMap();
    private String m_XmlName;

    // ------------- constructors / initializers ---------------------

    public ObjectImporter()
    {
    }

    // ------------- public methods ---------------------

    public void parse(XMLStreamReader reader, DataObjectInstance instance) throws XMLStreamException
    {
        instance.startFields();

        //Parse attributes first
        if (!m_Attributes.isEmpty()) {

            Iterator iter = m_Attributes.iterator();
            while (iter.hasNext()) {
                Object objAttr = iter.next();
                Importer fieldImporter = (Importer) objAttr;
                fieldImporter.parse(reader, instance);
            }
        }

        // Attributes must be read before this call, because nextTag moves the cursor off the
        // object's start tag onto its first child, or onto its end tag when it has none.
        int event = reader.nextTag();
        while (event == XMLStreamReader.START_ELEMENT) {
            String localName = reader.getLocalName();

            Importer childImporter = (Importer) m_Elements.get(localName);
            if (childImporter != null) {
                childImporter.parse(reader, instance);
            } else {
                //Skip elements without a registered importer
                XMLUtils.skipInnerXML(reader);
            }

            // This relies on each child importer ending on its element's end tag, so the loop
            // stops at the object's own end tag.
            event = reader.nextTag();
        }

        instance.endFields();
    }

    public String getXmlName()
    {
        return m_XmlName;
    }

    public void setXmlName(String xmlName)
    {
        m_XmlName = xmlName;
    }

    public void addAttributeImporter(AttributeImporter attributeImporter)
    {
        m_Attributes.add(attributeImporter);
    }

    public void addElementImporter(ElementImporter elementImporter)
    {
        String name = elementImporter.getXmlName();
        m_Elements.put(name, elementImporter);
    }

    // ------------- java.lang.Object overrides ---------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ObjectImporter ");
        sb.append("{m_Attributes = ").append(m_Attributes);
        sb.append(", m_Elements = ").append(m_Elements);
        sb.append(", m_XmlName = '").append(m_XmlName).append('\'');
        sb.append('}');
        return sb.toString();
    }


    /** Version field for Serializable.
     *
     */
    private static final long serialVersionUID = -2302372469699155742L;
}
