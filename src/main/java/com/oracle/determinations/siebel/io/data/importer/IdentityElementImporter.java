/*
 * Sets an object instance's identifier from the text content of an element. ObjectImporter finds
 * this importer by m_XmlName among its element importers and calls it when the cursor reaches that
 * child element.
 */
package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class IdentityElementImporter implements ElementImporter, Serializable
{

    // ------------- instance members ---------------------

    private String m_XmlName;

    // ------------- constructors / initializers ---------------------

    public IdentityElementImporter()
    {
    }

    // ------------- getters / setters ---------------------

    public String getXmlName()
    {
        return m_XmlName;
    }

    public void setXmlName(String xmlName)
    {
        m_XmlName = xmlName;
    }

    // ------------- public methods ---------------------

    public void parse(XMLStreamReader reader, DataObjectInstance instance) throws XMLStreamException
    {
        // The reader sits on this element's start tag when ObjectImporter calls in, and the
        // element's text is read from there.
        String val = XMLUtils.getInnerText(reader);
        // Empty text leaves the identifier untouched, so an empty element does not clear an
        // identifier set earlier, e.g. by an attribute importer.
        if (val.length() > 0) {
            instance.setIdentifier(val);
        }
    }


    // ------------- java.lang.Object overrides ---------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("IdentityElementImporter ");
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append('}');
        return sb.toString();
    }


    /**
     * Version field for Serializable.
     *
     */
    private static final long serialVersionUID = 239483711916572270L;
}
