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
 * Exports an object instance attribute to an XML document element.
 *
 */
public final class FieldElementExporter implements FieldExporter, ElementExporter, Serializable
{
    private String  m_XmlName; // name of the exported XML Element
    private String  m_AttributeName; // name of the object's (entity's) attribute (that will be exported as XML Element value)
    private ToSiebel m_Converter; // optional conversion information
    private boolean m_Identity; // if Identity is true means will use the internal system ID (don't care fields have values no matter what)
    private String       m_MergeToOPAParentEntityName; // if !null - mapped to an OPA UCM parent entity

    private static final long serialVersionUID = -8940447459432158199L;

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

        // The element is written whenever the field exists. With a null value and identity off, it
        // is empty; with identity on, it holds the identifier. A missing field writes nothing.
        if (fieldInstance != null)
        {
            writer.writeStartElement(m_XmlName);

            Object value = fieldInstance.getValue();
            // Uncertain is matched by identity with its shared instance and treated like a null
            // value.
            if (value != null && value != Uncertain.INSTANCE)
            {
                // Without a converter the value is written in its plain string form.
                final String siebelValue = m_Converter != null ? m_Converter.toSiebelFormat(value) : String.valueOf(value);
                writer.writeCharacters(siebelValue);
            }
            else // Value is either a null value from the database or is "Uncertain"
            {
                if( m_Identity )
                {
                    String idValue = instance.getIdentifier();
                    writer.writeCharacters(idValue);
                }
            }

            writer.writeEndElement();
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
