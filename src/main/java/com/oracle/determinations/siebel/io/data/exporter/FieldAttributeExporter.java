package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.MigratableDataInstance;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebel;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports a object instance attribute to a XML document.
 *
 */
public final class FieldAttributeExporter implements FieldExporter, AttributeExporter, Serializable
{
    // attribute name
    private String  m_XmlName;
    // related data field name
    private String m_AttributeName;
    // optional conversion information
    private ToSiebel m_Converter;
    // if Identity is true means will use the internal system ID (don't care fields have values no matter what)
    private boolean m_Identity;
    private String       m_MergeToOPAParentEntityName; // if !null - mapped to an OPA UCM parent entity

    private static final long serialVersionUID = 3234142726630078239L;

    /**
     * Export the actual Attribute into the XML
     * @param writer - the destination XML to pickup the value of this Attribute from the Data Model
     * @param instance - the object instance to pick up the value and other required instance information
     * @throws XMLStreamException - exception during writing to the XML file
     */
    @Override
    public void generate(XMLStreamWriter writer, DataObjectInstance instance) throws XMLStreamException
    {
        DataFieldInstance fieldInstance = null;

        // With a merge parent entity set, the value comes from migrated fields, which only
        // MigratableDataInstance offers. Any other instance type raises IllegalArgumentException.
        if (m_MergeToOPAParentEntityName != null)
        {
            if (instance instanceof MigratableDataInstance)
            {
                fieldInstance = ((MigratableDataInstance) instance).getMigratedFieldInstanceByName(m_AttributeName);
            }
            else
                throw new IllegalArgumentException(MessageFormat.format("Attempting to migrate a field back ''{0}'' for an unknown instance type ''{1}''. Unable to handle this scenario.",
                m_AttributeName, instance.getInstanceType()));
        }
        else
            fieldInstance = instance.getFieldInstanceByName(m_AttributeName);

        // A field the instance does not have produces no attribute.
        if (fieldInstance != null)
        {
            Object value = fieldInstance.getValue();
            // Uncertain is matched by identity with its shared instance and treated like a null
            // value.
            if (value != null && value != Uncertain.INSTANCE)
            {
                // Without a converter the value is written in its plain string form.
                final String siebelValue = m_Converter != null ? m_Converter.toSiebelFormat(value) : String.valueOf(value);
                // This attribute can only be added while its element's start tag is still open.
                // ObjectExporter preserves that by running attribute exporters before element
                // exporters.
                writer.writeAttribute(m_XmlName, siebelValue);
            }
            else // Value is either a null value from the database or is "Uncertain"
            {
                // A null or uncertain value falls back to the instance identifier for identity
                // fields only; otherwise the attribute is left out.
                if( m_Identity )
                {
                    String idValue = instance.getIdentifier();
                    writer.writeAttribute(m_XmlName, idValue);
                }
            }
        }
    }

    public String getXmlName()
    {
        return m_XmlName;
    }

    public void setXmlName(String name)
    {
        m_XmlName = name;
    }

    public void setAttributeName(String attributeName)
    {
        m_AttributeName = attributeName;
    }

    // Has no effect.
    @Override
    public void setDecisionReport(boolean decisionReport)
    {
    }


    @Override
    public void setConverter(ToSiebel converter)
    {
        m_Converter = converter;
    }

    @Override
    public void setIdentity(boolean identity)
    {
        m_Identity = identity;
    }

    @Override
    public void setMergeToOPAParentEntityName(String opaMergeToEntityName)
    {
        m_MergeToOPAParentEntityName = opaMergeToEntityName;
    }
}
