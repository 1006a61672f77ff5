/*
 * Reads one field from the text content of an XML element and stores it, converted by the ToOPA
 * converter, as a field on a data object instance. When a parent entity name is set, the field
 * goes instead to that parent entity instance, through MigratableDataInstance. The field is
 * created before the text is read, so it exists even when the element is empty. The converter must
 * be set before parse, since its value type is read on every call.
 */
package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.MigratableDataInstance;
import com.oracle.determinations.siebel.io.data.conversion.ToOPA;
import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class FieldElementImporter implements FieldImporter, ElementImporter, Serializable
{
    /* (non-Javadoc)
	 * @see com.oracle.determinations.siebel.io.data.importer.FieldImporter#setMergeToOPAParentEntityName(java.lang.String)
	 */
	@Override
	public void setMergeToOPAParentEntityName(String parentEntityName) {
		this.m_MergeToOPAParentEntityName = parentEntityName;		
	}
	
	//FIXME: unify the code between field element importer and field attribute importer. Too much replication of code.
    private String m_XmlName;
    private String m_AttributeName;
    private boolean m_PrimaryKey; //The field from the serialized IO XML that uniquely identifies an object instance.
    private Object m_DefaultValue;
    private ToOPA m_Converter;

    /**
     * Null keeps the field on the instance itself; non-null names the parent entity instance that
     * receives the field.
     */
    private String m_MergeToOPAParentEntityName;
    
    public FieldElementImporter()
    {
    }

    public void parse(XMLStreamReader reader, DataObjectInstance instance) throws XMLStreamException
    {
        DataFieldInstance field = null;
        
        if (m_MergeToOPAParentEntityName != null) {
        	// Redirecting to a parent entity needs a MigratableDataInstance; any other instance
        	// type fails with an IllegalArgumentException before any field is created.
        	if (!(instance instanceof MigratableDataInstance)) {
        		throw new IllegalArgumentException(MessageFormat.format("Attempting to migrate field ''{0}'' for an unknown instance type ''{1}''. Unable to handle this scenario.", m_AttributeName, instance.getInstanceType()));
        	}
        	field = ((MigratableDataInstance) instance).createFieldInstanceOnParentEntityInstance(m_MergeToOPAParentEntityName, m_AttributeName, m_Converter.getValueType());
        } else {
            field = instance.createFieldInstance(m_AttributeName, m_Converter.getValueType());        	
        }

        String val = XMLUtils.getInnerText(reader);

        // A non-empty text is converted for the field, but the primary-key check uses the raw
        // text; e.g. text "0042" sets the identifier to "0042" whatever the converter returns for
        // it.
        if (val.length() > 0) {
            Object parsedVal = m_Converter.toOPAFormat(val);
            field.setValue(parsedVal);

            if (m_PrimaryKey) {
                // The identifier is set on the instance passed in, even when the field itself was
                // created on a parent entity instance.
                instance.setIdentifier(val);
            }
        } else {
            // Empty text stores m_DefaultValue without conversion, which is null if no default was
            // ever set.
            field.setValue(m_DefaultValue);
        }
    }


    public String getXmlName()
    {
        return m_XmlName;
    }

    public void setXmlName(String xmlName)
    {
        m_XmlName = xmlName;
    }

    public void setAttributeName(String attributeName)
    {
        m_AttributeName = attributeName;
    }

    public void setPrimaryKey(boolean primaryKey)
    {
        m_PrimaryKey = primaryKey;
    }

    public void setDefaultValue(Object defaultValue)
    {
        m_DefaultValue = defaultValue;
    }

    public void setConverter(ToOPA converter)
    {
        m_Converter = converter;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("FieldElementImporter ");
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append(", m_AttributeName = '").append(m_AttributeName).append('\'');
        sb.append(", m_PrimaryKey = ").append(m_PrimaryKey);
        sb.append(", m_Converter = ").append(m_Converter);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Version field for Serializable.
     *
     */
    private static final long serialVersionUID = 8692050580211699873L;
}
