package com.oracle.determinations.siebel.io.data.decision;

import java.io.Serializable;

/**
 * Holder class for information about how to populate a Decision Report XML
 * field on Siebel.
 *
 */
public final class DecisionReportAttr implements Serializable
{
	/**
	 * Mapping name where this attribute is mapped.
	 */
	private final String m_MappingName;

	/**
	 * Siebel Component name where this attribute is sourced from.
	 */
	private final String m_ComponentName;

	/**
	 * Siebel Field name where this attribute is stored.
	 */
	private final String m_FieldName;

	/**
	 * Siebel Attribute name which is being mapped.
	 */
	private final String m_AttrName;

	/**
	 * Siebel Attribute name which is used to identify the Report XML value
	 * within a multi-value field on the attribute as defined by m_AttrName.
	 * May be null.
	 */
	private final String m_IdentAttrName;

	/**
	 * The database entity name where the attribute is stored.
	 */
	private final String m_EntityName;

	/**
	 * The object ID on the business object if this is a subordinate entry.
	 * Otherwise null.
	 */
	private String m_ObjectID;

	/**
	 * The outcome style used to decide how to generate XML
	 */
	private final String m_OutcomeStyle;

	/**
	 * Bean constructor.
	 *
	 * @param mappingName    The mapping name for this attribute
	 * @param componentName  The component name where this attribute originates
	 * @param fieldName      The field name where the XML populated result will
	 *                       be saved
	 * @param entName        The entity name that contains this attribute
	 * @param attrName       The attribute name
	 * @param identAttrName  The attribute name used to identify the correct
	 *                       xml in the case of a multi-value field
	 * 
	 * The default outcome style is decision-report.
	 */
	public DecisionReportAttr(
		final String mappingName,
		final String componentName,
		final String fieldName,
		final String entName,
		final String attrName,
		final String identAttrName)
	{
		// Delegates with "decision-report", which SiebelOutcomeStyle.fromString maps to
		// DECISION_REPORT, the same code that "full" gives.
		this(mappingName, componentName, fieldName, entName, attrName, identAttrName, "decision-report");
	}

	/**
	 * Bean constructor accepting the outcome style.
	 *
	 * @param mappingName    The mapping name for this attribute
	 * @param componentName  The component name where this attribute originates
	 * @param fieldName      The field name where the XML populated result will
	 *                       be saved
	 * @param entName        The entity name that contains this attribute
	 * @param attrName       The attribute name
	 * @param identAttrName  The attribute name used to identify the correct
	 *                       xml in the case of a multi-value field
	 * @param outcomeStyle the outcome style of XML to generate (e.g. 'full', 'decision-report')
	 */
	public DecisionReportAttr(
		final String mappingName,
		final String componentName,
		final String fieldName,
		final String entName,
		final String attrName,
		final String identAttrName,
		final String outcomeStyle)
	{
		// The five required names are rejected here when null, so equals, hashCode and toString
		// can use them without null guards. identAttrName and outcomeStyle may be null and are
		// compared null-safely.
		if(mappingName == null) throw new NullPointerException("Mapping name cannot be null");
		if(componentName == null) throw new NullPointerException("Component name cannot be null");
		if(fieldName == null) throw new NullPointerException("Field name cannot be null");
		if(entName == null) throw new NullPointerException("Entity name cannot be null");
		if(attrName == null) throw new NullPointerException("Attribute name cannot be null");

		m_MappingName = mappingName;
		m_ComponentName = componentName;
		m_FieldName = fieldName;
		m_AttrName = attrName;
		m_EntityName = entName;
		m_IdentAttrName = identAttrName;
		m_OutcomeStyle = outcomeStyle;
	}
	
	/**
	 * Gets the OutcomeStyle for this object.
	 *
	 * @return the outcome style
	 */
	public String getOutcomeStyle()
	{
		return m_OutcomeStyle;
	}

	/**
	 * Returns the name passed as entName; never null after construction.
	 */
	public String getEntityName()
	{
		return m_EntityName;
	}

	/**
	 * Gets the MappingName for this object.
	 *
	 * @return the mapping name
	 */
	public String getMappingName()
	{
		return m_MappingName;
	}

	/**
	 * Gets the ComponentName for this object.
	 *
	 * @return the component name
	 */
	public String getComponentName()
	{
		return m_ComponentName;
	}

	/**
	 * Gets the FieldName for this object.
	 *
	 * @return the field name
	 */
	public String getFieldName()
	{
		return m_FieldName;
	}

	/**
	 * Gets the AttributeName for this object.
	 *
	 * @return the attribute name
	 */
	public String getAttributeName()
	{
		return m_AttrName;
	}

	/**
	 * Gets the IdentifyingAttributeName for this object.
	 *
	 * @return the identifying attribute name
	 */
	public String getIdentifyingAttributeName()
	{
		return m_IdentAttrName;
	}

	/**
	 * Gets the ObjectID for this object.
	 *
	 * @return the object Id
	 */
	public String getObjectID()
	{
		return m_ObjectID;
	}

	/**
	 * Sets the ObjectID for this object.
	 *
	 * @param objectID the object Id
	 */
	public void setObjectID(final String objectID)
	{
		// The object ID is the only mutable field. It is left null unless this attribute is a
		// subordinate entry.
		m_ObjectID = objectID;
	}

	/**
	 * Interface method override.
	 * @param o {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public boolean equals(final Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		final DecisionReportAttr attr = (DecisionReportAttr)o;

		// Required names are compared with a plain equals because the constructor guarantees they
		// are non-null. Only the optional fields need the null-safe form.
		if(!m_AttrName.equals(attr.m_AttrName)) return false;
		if(!m_ComponentName.equals(attr.m_ComponentName)) return false;
		if(!m_EntityName.equals(attr.m_EntityName)) return false;
		if(!m_FieldName.equals(attr.m_FieldName)) return false;
		if(m_IdentAttrName != null ? !m_IdentAttrName.equals(attr.m_IdentAttrName) : attr.m_IdentAttrName != null) return false;
		if(m_OutcomeStyle != null ? !m_OutcomeStyle.equals(attr.m_OutcomeStyle) : attr.m_OutcomeStyle != null) return false;
		if(m_ObjectID != null ? !m_ObjectID.equals(attr.m_ObjectID) : attr.m_ObjectID != null) return false;
		if(!m_MappingName.equals(attr.m_MappingName)) return false;

		return true;
	}

	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public int hashCode()
	{
		// Each step is result = 31 * result + h. For example, two fields hashing to 1 and 2 give
		// 31 * 1 + 2 = 33. Null optional fields contribute 0.
		int result = m_MappingName.hashCode();
		result = 31 * result + m_ComponentName.hashCode();
		result = 31 * result + m_FieldName.hashCode();
		result = 31 * result + m_AttrName.hashCode();
		result = 31 * result + (m_IdentAttrName != null ? m_IdentAttrName.hashCode() : 0);
		result = 31 * result + m_EntityName.hashCode();
		// The object ID is mutable and feeds the hash, so set it before storing this attribute in
		// a hash-based collection; changing it afterwards changes the hash.
		result = 31 * result + (m_ObjectID != null ? m_ObjectID.hashCode() : 0);
		result = 31 * result + (m_OutcomeStyle != null ? m_OutcomeStyle.hashCode() : 0);

		return result;
	}

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -1276107728815294044L;

	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public String toString()
	{
		// Null optional fields print as the text null inside the quotes.
		final StringBuffer sb = new StringBuffer();
		sb.append("DecisionReportAttr ");
		sb.append("{m_MappingName = '").append(m_MappingName).append('\'');
		sb.append(", m_ComponentName = '").append(m_ComponentName).append('\'');
		sb.append(", m_FieldName = '").append(m_FieldName).append('\'');
		sb.append(", m_EntityName = '").append(m_EntityName).append('\'');
		sb.append(", m_AttrName = '").append(m_AttrName).append('\'');
		sb.append(", m_IdentAttrName = '").append(m_IdentAttrName).append('\'');
		sb.append(", m_ObjectID = '").append(m_ObjectID).append('\'');
		sb.append(", m_OutcomeStyle = '").append(m_OutcomeStyle).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
