/*
 * Holds the element and attribute names of the workflow XML format as shared string constants,
 * grouped by flow, connection, node, condition with its typed value elements, and the root.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.local.xml;

public class WorkflowXMLElements
{
	/**
	 * Changing any string here changes the markup matched by every user of the constant, so
	 * existing documents would no longer line up.
	 */
	public static final String FLOW_ELEMENT_NAME                = "flow";
	public static final String FLOW_NAME_ATTRIBUTE_NAME         = "name";
	public static final String FLOW_ENTITY_ATTRIBUTE_NAME       = "entity";
	public static final String FLOW_ID_ATTRIBUTE_NAME           = "id";
	
	/**
	 * Attribute names for the two ends of a connection element.
	 */
	public static final String CONNECTION_ELEMENT_NAME          = "connection";
	public static final String CONNECTION_FROM_ATTRIBUTE_NAME   = "from";
	public static final String CONNECTION_TO_ATTRIBUTE_NAME     = "to";
	
	public static final String NODE_ELEMENT_NAME                = "node";
	/**
	 * node-id is a different name from the flow's id attribute, so the two cannot be swapped.
	 */
	public static final String NODE_ID_ATTRIBUTE_NAME           = "node-id";	
	public static final String NODE_TYPE_ATTRIBUTE_NAME         = "node-type";
	public static final String NODE_ATTRIBUTE_ID_ATTRIBUTE_NAME = "attribute-id";
	public static final String NODE_SCREEN_ID_ATTRIBUTE_NAME    = "screen-id";
	public static final String NODE_FLOW_ID_ATTRIBUTE_NAME      = "flow-id";
	public static final String NODE_RELATIONSHIP_ID             = "relationship-id";
	
	public static final String CONDITON_ELEMENT_NAME                = "condition";
	public static final String CONDITION_OPERATOR_ATTRIBUTE_NAME    = "operator";	
	/**
	 * One element name per value type, with separate names for uncertain and unknown values.
	 */
	public static final String DATE_VALUE_ELEMENT_NAME              = "date-val";
	public static final String BOOLEAN_VALUE_ELEMENT_NAME           = "boolean-val";
	public static final String NUMBER_VALUE_ELEMENT_NAME            = "number-val";
	public static final String TEXT_VALUE_ELEMENT_NAME              = "text-val";
	public static final String UNCERTAIN_VALUE_ELEMENT_NAME         = "uncertain-val";
	public static final String UNKNOWN_VALUE_ELEMENT_NAME           = "unknown-val";
	public static final String DATE_TIME_VALUE_ELEMENT_NAME         = "datetime-val";
	public static final String TIME_VALUE_ELEMENT_NAME              = "time-val";
	
	public static final String SCHEMA_VERSION_ATTRIBUTE             = "schema-version";
	
	public static final String ROOT_NODE_NAME                       = "flows";
}
