package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.MigratableDataInstance;
import com.oracle.determinations.siebel.io.data.conversion.ToOPA;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Maps one XML attribute of the current object element to a field instance, converting the text
 * with m_Converter.
 */
public final class FieldAttributeImporter implements FieldImporter, AttributeImporter, Serializable
{

    // ------------- instance members ---------------------

    private String m_XmlName;
    private String m_AttributeName;
    private boolean m_PrimaryKey; //The field from the serialized IO XML that uniquely identifies an object instance.
    /**
     * Used as is, without conversion, when the attribute is absent or empty.
     */
    private Object m_DefaultValue;
    private ToOPA m_Converter;

    /** 
     * When the field mapper designates the FieldAttributeImporter as merging Siebel data into a different OPA data instance's field than the object itself;
     * this field will be -non-null- and designate the parent entity instance the mapper value should be merged to.
     * 
     */
    private String m_MergeToOPAParentEntityName;


    // ------------- constructors / initializers ---------------------

    public FieldAttributeImporter()
    {
    }

    // ------------- public methods ---------------------

    public void parse(XMLStreamReader reader, DataObjectInstance instance) throws XMLStreamException
    {
        DataFieldInstance fieldInstance = null;
        //When a parent entity name is set, the instance must implement MigratableDataInstance.
        
        if (m_MergeToOPAParentEntityName != null) {
        	// Merging to a parent entity works only on a MigratableDataInstance. Any other
        	// instance type fails with IllegalArgumentException before a field is created.
        	if (!(instance instanceof MigratableDataInstance)) {
        		throw new IllegalArgumentException(MessageFormat.format("Attempting to migrate field ''{0}'' for an unknown instance type ''{1}''. Unable to handle this scenario.", m_AttributeName, instance.getInstanceType()));
        	}
        	// The field lands on the named parent entity, but a primary-key value below still sets
        	// the identifier of this instance.
        	fieldInstance = ((MigratableDataInstance) instance).createFieldInstanceOnParentEntityInstance(m_MergeToOPAParentEntityName, m_AttributeName, m_Converter.getValueType());
        } else {
        	// The field is created before the value is read, so it exists even when the attribute
        	// is missing. m_Converter must be set because it supplies the value type.
        	fieldInstance = instance.createFieldInstance(m_AttributeName, m_Converter.getValueType());        	
        }
        
        // A null namespace matches the attribute by local name alone. Reading it leaves the cursor
        // on the start element.
        String val = reader.getAttributeValue(null, m_XmlName);

        // Null and empty both fall back to the default value and never set the identifier.
        if (val != null && val.length() > 0) {
            Object parsedVal = m_Converter.toOPAFormat(val);
            fieldInstance.setValue(parsedVal);

            if (m_PrimaryKey) {
                // The identifier takes the raw attribute text, not the converted value.
                instance.setIdentifier(val);
            }
        } else {
            fieldInstance.setValue(m_DefaultValue);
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


    // ------------- java.lang.Object overrides ---------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("FieldAttributeImporter ");
        sb.append("{m_XmlName = '").append(m_XmlName).append('\'');
        sb.append(", m_AttributeName = '").append(m_AttributeName).append('\'');
        sb.append(", m_PrimaryKey = ").append(m_PrimaryKey);
        sb.append(", m_Converter = ").append(m_Converter);
        sb.append('}');
        return sb.toString();
    }



    /** 
     * This is a declarative setter meant to inform the instantiating author if the field in question is going to be migrated to any other instance except
     * itself.
     * @param parentEntityName
     */
	public void setMergeToOPAParentEntityName(String parentEntityName) {
		m_MergeToOPAParentEntityName = parentEntityName;
	}

	/**
     * Version field for Serializable.
     *
     */
    private static final long serialVersionUID = 1775664747046342363L;
}
