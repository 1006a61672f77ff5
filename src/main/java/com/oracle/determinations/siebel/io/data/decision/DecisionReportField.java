package com.oracle.determinations.siebel.io.data.decision;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelText;

/**
 * This is our implementation of DataFieldInstance for decision report
 * field data.
 *
 */
public final class DecisionReportField implements DataFieldInstance
{
	private final String m_Name;
	private final DecisionReportData m_DataObject;

	/**
	 * Constructor where the data object and field name are set.  The value
	 * type is always a string.
	 * 
	 * @param data the data object referenced by the field.
	 * @param name the name of the field
	 */
	public DecisionReportField(final DecisionReportData data, final String name)
	{
		m_DataObject = data;
		m_Name = name;
	}
	
	/**
	 * Interface method override.
	 * @param val {@inheritDoc}
	 */
  	public void setValue(Object val) 
  	{
		// Every value is converted to Siebel text before dispatch, so every stored field is a
		// string. Names are matched case-sensitively: "XML" or "id" are silently ignored.
		String value = ToSiebelText.INSTANCE.toSiebelFormat(val);
		if("Id".equals(m_Name))
		{
			m_DataObject.setIdentifier(value);
		}
		else if("ConfigurationName".equals(m_Name))
		{
			m_DataObject.setConfigurationName(value);
		}
		else if("FieldName".equals(m_Name))
		{
			m_DataObject.setFieldName(value);
		}
		else if("ObjectID".equals(m_Name))
		{
			m_DataObject.setObjectID(value);
		}
		else if("ObjectName".equals(m_Name))
		{
			m_DataObject.setObjectName(value);
		}
		else if("xml".equals(m_Name))
		{
			m_DataObject.setXml(value);
		}
	}
  
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public String getName()
	{
		return m_Name;
	}
  
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public Object getValue()
	{
		// Uses the same six names as setValue; any other name reads null.
		if("Id".equals(m_Name))
		{
			return m_DataObject.getIdentifier();
		}

		if("ConfigurationName".equals(m_Name))
		{
			return m_DataObject.getConfigurationName();
		}

		if("FieldName".equals(m_Name))
		{
			return m_DataObject.getFieldName();
		}

		if("ObjectID".equals(m_Name))
		{
			return m_DataObject.getObjectID();
		}

		if("ObjectName".equals(m_Name))
		{
			return m_DataObject.getObjectName();
		}

		if("xml".equals(m_Name))
		{
			return m_DataObject.getXml();
		}
		
		return null;
	}
  
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public byte getValueType()
	{
		// string value type
		return AttributeType.TEXT;
	}
  
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public String toString() 
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("DecisionReportField ");
		sb.append("{Name = '").append(m_Name).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
