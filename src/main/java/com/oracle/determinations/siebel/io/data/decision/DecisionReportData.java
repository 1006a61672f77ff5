package com.oracle.determinations.siebel.io.data.decision;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A fleshed out DataObjectInstance that represents the decision report
 * object that will be written back into siebel.
 */
public final class DecisionReportData implements DataObjectInstance 
{
	/**
	 * The session data that owns this object
	 */
	private final DecisionReportContainer m_Session;
	
	/**
	 * The record identifier.
	 */
	private String m_Identifier;
	
	/**
	 * The configuration name.
	 */
	private String m_ConfigurationName;
	
	/**
	 * The field name the data will be written to.
	 */
	private String m_FieldName;
	
	/**
	 * The object Id that the mapping came from.
	 */
	private String m_ObjectID;
	
	/**
	 * The object name that the data came from.
	 */
	private String m_ObjectName;
	
	/**
	 * The decision report XML contents.
	 */
	private String m_Xml;
	
	/**
	 * Constructor where the owning session is provided as an argument.
	 * 
	 * @param session the session data that owns this data
	 */
	public DecisionReportData(final DecisionReportContainer session)
	{
		// The session is not checked for null; getSession and getParent both return it.
		m_Session = session;
	}
	
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public DataSession getSession()
	{
		return m_Session;
	}
	
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public DataObjectContainer getParent()
	{
		// The parent is the owning container itself, since reports exist only at the global level.
		return m_Session;
	}
	
	/**
	 * Interface method override.
	 * 
	 * This always returns the global instance type, as we only start one at the
	 * global level.
	 * 
	 * @return {@inheritDoc}
	 */
	public String getInstanceType()
	{
		// Matches the "global" type the container searches and creates, so instances made here can
		// be found again through it.
		return "global";
	}

	/**
	 * Sets the Identifier for this object.
	 *
	 * @param id Sets the identifier
	 */
	public void setIdentifier(String id)  
	{ 
		// The container's findObjectInstance matches on this value; while it is null the instance
		// is never found.
		m_Identifier = id;
	}
	
	/**
	 * Gets the Identifier for this object.
	 *
	 * @return the identifier for the data object
	 */
	public String getIdentifier()
	{ 
		return m_Identifier;
	}
  
	/**
	 * Gets the ConfigurationName for this object.
	 *
	 * @return the configurationName related to this decision report
	 */
	public String getConfigurationName()
	{ 
		return m_ConfigurationName;
	}
	
	/**
	 * Sets the ConfigurationName for this object.
	 *
	 * @param configurationName The name of the configuration related to this
	 * decision report.
	 */
	public void setConfigurationName(String configurationName)
	{ 
		m_ConfigurationName = configurationName;
	}
	
	/**
	 * Gets the FieldName for this object.
	 *
	 * @return the name of the field where XML should be saved
	 */
	public String getFieldName()
	{ 
		return m_FieldName;
	}
	
	/**
	 * Sets the FieldName for this object.
	 *
	 * @param fieldName the name of the field to save the object
	 */
	public void setFieldName(String fieldName)
	{ 
		m_FieldName = fieldName;
	}
	
	/**
	 * Gets the ObjectID for this object.
	 *
	 * @return the object Id that the attribute was available for
	 */
	public String getObjectID()
	{ 
		return m_ObjectID;
	}
	
	/**
	 * Sets the ObjectID for this object.
	 *
	 * @param objectID the object id this attribute was requested for
	 */
	public void setObjectID(String objectID)
	{ 
		m_ObjectID = objectID;
	}
	
	/**
	 * Gets the ObjectName for this object.
	 *
	 * @return the business object name
	 */
	public String getObjectName()
	{ 
		return m_ObjectName;
	}
	
	/**
	 * Sets the ObjectName for this object.
	 *
	 * @param objectName the business object name
	 */
	public void setObjectName(String objectName)
	{ 
		m_ObjectName = objectName;
	}
	
	/**
	 * Gets the Xml for this object.
	 *
	 * @return the decision report XML
	 */
	public String getXml()
	{ 
		return m_Xml;
	}
	
	/**
	 * Sets the Xml for this object.
	 *
	 * @param xml the xml data
	 */
	public void setXml(String xml)
	{ 
		m_Xml = xml;
	}
	
	/**
	 * Interface method override.
	 * @param fieldId {@inheritDoc}
	 * @param type {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public DataFieldInstance createFieldInstance(
		final String fieldId, 
		final byte type)
	{
		// The type argument is ignored and every field holds a string. Only the names Id,
		// ConfigurationName, FieldName, ObjectID, ObjectName and xml map to a value. Any other
		// name gives a field that reads null and ignores writes.
		return new DecisionReportField(this, fieldId);
	}
	
	/**
	 * Interface method override.
	 */
	public void startFields() 
	{ 
		// no op for this
	}
	
	/**
	 * Interface method override.
	 */
	public void endFields()   
	{ 
		// no op for this
	}
	
	/**
	 * Interface method override.
	 * @param name {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public DataFieldInstance getFieldInstanceByName(String name)
	{
		// A new wrapper is made on each call. State lives on this object, so two wrappers with the
		// same name read and write the same value.
		return new DecisionReportField(this, name);
	}
	
	/**
	 * Relationships are not used by the decision report; this does nothing.
	 *
	 * @param relationshipName the name of the relationship
	 * @param targetIds the list of destination Ids on the other end of the 
	 * relationship
	 */
	public void associateObjectIdsByRelationship(
		final String relationshipName, 
		final List targetIds)
	{
		// no op for this
	}
	  
	/**
	 * Relationships are not used by the decision report; this always
	 * returns null.
	 *
	 * @param relationshipName The name of the relationship
	 * @return always null
	 */
	public Collection getObjectIdsByRelationship(String relationshipName)
	{
		return null;
	}
	  
	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public DataObjectInstance createChildObjectInstance(final String type)
	{
		// Decision reports have no children; null is returned for any type.
		return null;
	}
	
	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @param complete {@inheritDoc}
	 */
	public void markComplete(final String type, final boolean complete)
	{
		// our decision report is always complete - we do not do anything
		// with this data
	}
	
	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public List getChildObjectInstances(final String type)
	{
		// Empty for every type, consistent with createChildObjectInstance never creating one.
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Interface method override.
	 * @param type {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public boolean isComplete(final String type)
	{
		// Always complete, so nothing waits on child data for this object.
		return true;
	}
	
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public boolean isRoot()
	{
		return false;
	}
	
	/**
	 * Interface method override.
	 * @return {@inheritDoc}
	 */
	public String toString() 
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("DecisionReportData ");
		sb.append("{Identifier = '").append(m_Identifier).append('\'');
		sb.append(", ConfigurationName = '").append(m_ConfigurationName).append('\'');
		sb.append(", FieldName = '").append(m_FieldName).append('\'');
		sb.append(", ObjectID = '").append(m_ObjectID).append('\'');
		sb.append(", ObjectName = '").append(m_ObjectName).append('\'');
		// The whole XML payload is included, so this string can be long.
		sb.append(", Xml = '").append(m_Xml).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
