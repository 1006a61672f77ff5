package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.QueryField;

/**
 *
 * Represents a field in a RN table.
 */
public class HubField extends HubObject {

	private RNFieldType rnFieldType;
	private boolean canBeInput;
	private boolean canBeOutput;
	private boolean isRequired;
	private boolean isPrimaryKey;
	private boolean onCreateOnly;
	private String typeName;
	private HubTable containingTable;
	private Boolean isCustomField = false;
	private Boolean isNestedObjectField = false;
	private String objectName = null;
	private String customFieldNamespace = null;
	private String subFieldName = null;
	private String objectTypeName = null; // custom field object type
	private String subFieldTypeName = null; // RNFieldName
	private Boolean isFlattened = false;
	private String flattenedObj = null;
	private String flattenedReln = null;
	private String flattenedType = null;
	private String flattenedValueField = null;
	private String flattenedValue = null;
	private String enumMappingId = null;

	public HubField(HubTable containingTable) {
		super();
		this.containingTable = containingTable;
	}

	/**
	* Call this method to finalise the field after all field properties have been set
	*
	*/
	public void finaliseField() {
		// Name and type name must both be set before this is called; a null name throws
		// NullPointerException.
		if (this.getName().startsWith("CustomFields.")) {
			this.isCustomField = true;
			// The namespace is the text between the prefix and the last dot. For example,
			// "CustomFields.c.Level" gives "c". A name with no further dot after the prefix, such
			// as "CustomFields.Level", makes substring throw StringIndexOutOfBoundsException.
			this.customFieldNamespace = this.getName().substring("CustomFields.".length(), this.getName().lastIndexOf("."));
		}

		// A field counts as nested only when both the name and the type name contain a dot. The
		// object part is taken up to the first dot and the sub-field part after the last dot, so
		// middle segments are dropped. For example, "CustomFields.c.Level" gives object
		// "CustomFields" and sub-field "Level".
		if (this.getName().contains(".") && this.getTypeName().contains(".")) {
			this.isNestedObjectField = true;
			this.objectName = this.getName().substring(0, this.getName().indexOf("."));
			this.subFieldName = this.getName().substring(this.getName().lastIndexOf(".") + 1);
			this.objectTypeName = this.getTypeName().substring(0, this.getTypeName().indexOf("."));
			this.subFieldTypeName = this.getTypeName().substring(this.getTypeName().lastIndexOf(".") + 1);
		}

		// For fields that are not nested, the full name and type name are used, so these three are
		// non-null after finalising. objectName and customFieldNamespace stay null unless set
		// above.
		if (this.subFieldName == null) {
			this.subFieldName = this.getName();
		}
		if (this.objectTypeName == null) {
			this.objectTypeName = this.getTypeName();
		}
		if (this.subFieldTypeName == null) {
			this.subFieldTypeName = this.getTypeName();
		}
	}

	/**
	* Get the enumeration mapping id
	* @return  	String
	*/
	public String getEnumMappingId()
	{
		return this.enumMappingId;
	}

	/**
	* Set the enumeration mapping id
	* @param  	id	String
	*/
	public void setEnumMappingId(String id)
	{
		this.enumMappingId = id;
	}

	public boolean hasEnumeration()
	{
		// Presence is decided only by a non-null id. The id is not checked against the connector's
		// enum mappings.
		return this.enumMappingId != null;
	}

	/**
	* Is this a nested object field
	* @return  	Boolean
	*/
	public boolean isNestedObjectField() {
		return this.isNestedObjectField;
	}

	/**
	* Is custom field
	* @return  	boolean
	*/
	public boolean isCustomField() {
		return this.isCustomField;
	}


	/**
	 * The alias of this field's column in a query of its table ("Contact.Name.First" is
	 * "Contact_Name_First").
	 */
	public String getQueryAlias() {
		return QueryField.getAttributeAlias(getTable().getName() + "." + getName());
	}

	/** The alias of the type column of a flattened field's list. */
	public String getQueryFlattenedTypeAlias() {
		return QueryField.getAttributeAlias(getTable().getName() + "." + getFlattenedObj() + "." + getFlattenedType());
	}

	/** The alias of the value column of a flattened field's list. */
	public String getQueryFlattenedValueAlias() {
		return QueryField.getAttributeAlias(getTable().getName() + "." + getFlattenedObj() + "." + getFlattenedValueField());
	}

	public boolean isFlattened() {
		return this.isFlattened;
	}

	public void setFlattened(boolean flattened) {
		this.isFlattened = flattened;
	}

	public String getFlattenedObj() {
		return this.flattenedObj;
	}

	public void setFlattenedObj(String flattenedObj) {
		this.flattenedObj = flattenedObj;
	}

	public String getFlattenedReln() {
		return this.flattenedReln;
	}

	public void setFlattenedReln(String flattenedReln) {
		this.flattenedReln = flattenedReln;
	}

	public String getFlattenedType() {
		return this.flattenedType;
	}

	public void setFlattenedType(String flattenedType) {
		this.flattenedType = flattenedType;
	}

	public String getFlattenedValueField() {
		return this.flattenedValueField;
	}

	public void setFlattenedValueField(String flattenedValueField) {
		this.flattenedValueField = flattenedValueField;
	}

	public String getFlattenedValue() {
		return this.flattenedValue;
	}

	public void setFlattenedValue(String flattenedValue) {
		this.flattenedValue = flattenedValue;
	}

	/**
	* Get object name [everything up to the first dot]
	*
	* @return object name
	*/
	public String getObjectName() {
		return this.objectName;
	}

	/**
	* Get sub field name [everything after the last dot]
	*
	* @return sub field name
	*/
	public String getSubFieldName() {
		return this.subFieldName;
	}

	/**
	* Get object type name [everything up to the first dot]
	*
	* @return object type name
	*/
	public String getObjectTypeName() {
		return this.objectTypeName;
	}

	/**
	* Get sub field type name [everything after the last dot]
	*
	* @return sub field type name
	*/
	public String getSubFieldTypeName() {
		return this.subFieldTypeName;
	}

	/**
	* Get the namespace
	*
	* @return namespace
	*/
	public String getCustomFieldNamespace() {
		return this.customFieldNamespace;
	}

	/**
	* Get the RN field type
	*
	* @return RNFieldType
	*/
	public RNFieldType getRnFieldType() {
		return this.rnFieldType;
	}

	/**
	* Set the RN field type
	*
	* @param rnFieldTypeStr
	*/
	public void setRnFieldType(String rnFieldTypeStr) {
		this.rnFieldType = new RNFieldType(rnFieldTypeStr);
	}

	/**
	* Is field Input
	*
	* @return Is the field Input
	*/
	public boolean isCanBeInput() {
		return this.canBeInput;
	}

	/**
	* Set the field is input
	*
	* @param canBeInput
	*/
	public void setCanBeInput(boolean canBeInput) {
		this.canBeInput = canBeInput;
	}

	/**
	* Is field output
	*
	* @return Is the field output
	*/
	public boolean isCanBeOutput() {
		return this.canBeOutput;
	}

	/**
	* Set the field is output
	*
	* @param canBeOutput
	*/
	public void setCanBeOutput(boolean canBeOutput) {
		this.canBeOutput = canBeOutput;
	}

	public boolean onCreateOnly()
	{
		return onCreateOnly;
	}

	public void setOnCreateOnly(boolean onCreateOnly)
	{
		this.onCreateOnly = onCreateOnly;
	}


	/**
	* Is the field required
	*
	* @return Is the field required
	*/
	public boolean isRequired() {
		return this.isRequired;
	}

	/**
	* Set the field is required
	*
	* @param isRequired
	*/
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	/**
	* Is the field P/K
	*
	* @return Is the field P/K
	*/
	public boolean isPrimaryKey() {
		return this.isPrimaryKey;
	}

	/**
	* Set the field is P/K
	*
	* @param isPrimaryKey
	*/
	public void setPrimaryKey(boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}

	/**
	* Gets the hub table to which this field is a member
	*
	* @return HubTable
	*/
	public HubTable getTable() {
		return this.containingTable;
	}

	/**
	* Returns the type name of the field.  e.g. Integer, String, etc...
	*
	* @return typeName
	*/
	public String getTypeName() {
		return this.typeName;
	}

	/**
	* set the type name of the field.  e.g. Integer, String, etc....
	*
	* @param typeName
	*/
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

}
