/*
 * Sets an object instance's identifier from one attribute of the element at the reader's cursor.
 * Reading an attribute does not move a StAX cursor, so the other attribute importers can read the
 * same start tag afterwards.
 */
package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataObjectInstance;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Sets the identifier of the associated {@link DataObjectInstance} from the value of an XML attribute.
 *
 */
public final class IdentityAttributeImporter implements AttributeImporter, Serializable
{

    // ------------- instance members ---------------------

    private String m_XmlName;


    // ------------- constructors / initializers ---------------------

    public IdentityAttributeImporter()
    {
    }
    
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
        // A null namespace URI means the namespace is not checked; only the local name must equal
        // m_XmlName.
        String val = reader.getAttributeValue(null, this.m_XmlName);
        // A missing or empty attribute leaves any identifier already on the instance unchanged.
        if (val != null && val.length() > 0) {
            instance.setIdentifier(val);
        }
    }



    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("IdentityAttributeImporter ");
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * Version field for Serializable.
     *
     */
    private static final long serialVersionUID = 8927670670924088578L;
}
