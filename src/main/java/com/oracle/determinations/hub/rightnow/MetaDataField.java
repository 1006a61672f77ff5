/*
 * Describes one field of a metadata table and writes it as a Field XML element. It holds the
 * field's type or bound enumeration, its input, output, key and list flags, its OPA type
 * compatibility and optional flattening details. Most state is filled through setters after
 * construction, and writeXML reads it as it stands at call time. An enumerated field is written
 * with type ENUM: followed by its enumeration id, so such a field needs its enumeration set.
 * Flattening details go into a nested flattened element only when the flattened flag is on, and
 * the context object is never written.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class MetaDataField
	implements XMLObject
{
    private   String                               name;
    private   String                               dataTypeName;
    private   MetaDataFieldType                    type;
    private   boolean                              isRequired;
    private   boolean                              canBeInput;
    private   boolean                              canBeOutput;
    private   boolean                              populateOnCreateOnly;
    private   boolean                              isPrimaryKey;
    private   boolean                              isList;
    private   MetaDataTable                        table;
    /**
     * Defaults to an empty set, which serialiseCompatTypes writes as the None value.
     */
    private   Collection<OPAFieldTypeCompatibility> compatibilityTypes = Collections.emptySet();
    private   MetaDataEnumeration					fieldEnum = null;
    private   boolean                              isFlattened;
    private   String                               flattenedObjectName;
    private   String                               flattenedRelnName;
    private   String                               flattenedTypeName;
    private   String                               flattenedValueFieldName;
    private   String                               flattenedValue;
    private   String                               description = null;
    private   boolean                              canQuery = false;
    /**
     * Opaque payload for callers; writeXML ignores it.
     */
    private   Object							   context;

    /**
     * Builds a field of a plain type with no enumeration bound.
     */
    public MetaDataField( final String name, final MetaDataFieldType type )  {
    		this.name = name;
    		this.type = type;
    }

    /**
     * Binds the field to an enumeration and fixes its type to ENUMERATED_VALUE.
     */
    public MetaDataField( final String name, final MetaDataEnumeration enumValue )  {
		this.name = name;
		this.type = MetaDataFieldType.ENUMERATED_VALUE;
		this.fieldEnum = enumValue;
    }

    /**
     * Joins the XML values of the given types with commas and skips None entries; the builder is
     * created lazily, so no leading comma appears. For [None, A, B] the result is A's and B's XML
     * values separated by one comma. An empty collection, or one holding only None, returns None's
     * own XML value.
     */
    public static String serialiseCompatTypes(Collection<OPAFieldTypeCompatibility> compatibilityTypes)
    {
        StringBuilder builder = null;

        if (!compatibilityTypes.isEmpty())
        {
            for (OPAFieldTypeCompatibility opaType: compatibilityTypes)
            {
                if (opaType != OPAFieldTypeCompatibility.None)
                {
                    if (builder == null)
                        builder = new StringBuilder();
                    else
                        builder.append(',');

                    builder.append(opaType.getXmlValue());
                }
            }
        }

        return builder == null ? OPAFieldTypeCompatibility.None.getXmlValue() : builder.toString();
    }

    public Object getContext() {
		return context;
	}

	public void setContext(Object context) {
		this.context = context;
	}

    public MetaDataFieldType getType() { return this.type; }

    /**
     * Changing the type to ENUMERATED_VALUE also needs setFieldEnum, because writeXML reads the
     * enumeration id for that type.
     */
    public void setType(MetaDataFieldType val) { this.type = val; }

	public String getName() { return name; }
	public void setName(String val) { name = val; }

	public String getDescription() { return description; }
	public void setDescription(String val) { description = val; }


	public boolean getIsRequired() { return isRequired; }
	public void setIsRequired(boolean val) { isRequired = val; }

	public boolean getCanBeInput() { return canBeInput; }
	public void setCanBeInput(boolean val) { canBeInput = val; }

	public boolean getCanBeOutput() { return canBeOutput; }
	public void setCanBeOutput(boolean val) { canBeOutput = val; }

	public boolean canQuery() { return canQuery; }
	public void setCanQuery(boolean canQuery) { this.canQuery = canQuery; }

	public boolean getPopulateOnCreateOnly() { return populateOnCreateOnly; }
	public void setPopulateOnCreateOnly(boolean val) { populateOnCreateOnly = val; }

	public String getDataTypeName() { return dataTypeName; }
	public void setDataTypeName(String val) { dataTypeName = val; }

	public boolean getIsPrimaryKey() { return isPrimaryKey; }
	public void setIsPrimaryKey(boolean val) { isPrimaryKey = val; }

	public boolean getIsList() { return isList; }
	public void setIsList(boolean val) { isList = val; }

	/**
	 * Back-reference to the owning table; it is not written to the XML.
	 */
	public MetaDataTable getTable() { return table; }
	public void setTable(MetaDataTable val) { table = val; }

	public Collection<OPAFieldTypeCompatibility> getOPACompatibilityTypes() { return compatibilityTypes; }
	public void setOPACompatibiltyTypes(Collection<OPAFieldTypeCompatibility> val) { compatibilityTypes = val; }

    public MetaDataEnumeration getFieldEnum() { return fieldEnum; }
    public void setFieldEnum(MetaDataEnumeration val) {
    		fieldEnum = val;
    }

	/**
	 * This flag alone decides whether the flattened element is written; the other flattened
	 * setters have no effect on the output while it is false.
	 */
	public void setFlattened(final boolean flattened) {
	    	this.isFlattened = flattened;
	}

	public void setFlattenedObjectName(final String flattenedObjectName) {
	    	this.flattenedObjectName = flattenedObjectName;
	}

	public void setFlattenedRelnName(final String flattenedRelnName) {
	    	this.flattenedRelnName = flattenedRelnName;
	}

	public void setFlattenedTypeName(final String flattenedTypeName) {
	    	this.flattenedTypeName = flattenedTypeName;
	}

	public void setFlattenedValueFieldName(final String flattenedValueFieldName)
	{
		this.flattenedValueFieldName = flattenedValueFieldName;
	}

	public void setFlattenedValue(final String flattenedValue) {
	    	this.flattenedValue = flattenedValue;
	}

    @Override
    public void writeXML(XMLWriter writer) throws IOException
    {
        // Names and values are parallel arrays matched by index, so an attribute added to one
        // needs an entry at the same position in the other. Enumerated fields get ENUM: plus the
        // enumeration id as their type, and opa-types comes from serialiseCompatTypes.
        writer.openElement("Field",
            new String[] { "name", "type", "type-name", "is-required", "can-be-input", "can-be-output", "on-create-only", "is-primary-key", "is-list", "opa-types", "is-flattened", "description", "can-query" },
            new String[] {
                MetaDataXmlUtilities.stringToXmlString(this.name),
                MetaDataXmlUtilities.stringToXmlString( this.type==MetaDataFieldType.ENUMERATED_VALUE?"ENUM:"+fieldEnum.getId():this.type.toString() ),
                MetaDataXmlUtilities.stringToXmlString(this.dataTypeName),
                MetaDataXmlUtilities.booleanToString(this.isRequired),
                MetaDataXmlUtilities.booleanToString(this.canBeInput),
                MetaDataXmlUtilities.booleanToString(this.canBeOutput),
                MetaDataXmlUtilities.booleanToString(this.populateOnCreateOnly),
                MetaDataXmlUtilities.booleanToString(this.isPrimaryKey),
                MetaDataXmlUtilities.booleanToString(this.isList),
                serialiseCompatTypes(this.compatibilityTypes),
                MetaDataXmlUtilities.booleanToString(isFlattened),
                description,
                MetaDataXmlUtilities.booleanToString(canQuery)
            });

        // The flattened element is nested inside Field, so it must be closed before Field is
        // closed.
        if (this.isFlattened)
        {
            writer.openElement("flattened",
                new String[] { "obj", "reln", "type", "value-field", "value" },
                new String[] {
                    MetaDataXmlUtilities.stringToXmlString(this.flattenedObjectName),
                    MetaDataXmlUtilities.stringToXmlString(this.flattenedRelnName),
                    MetaDataXmlUtilities.stringToXmlString(this.flattenedTypeName),
                    MetaDataXmlUtilities.stringToXmlString(this.flattenedValueFieldName),
                    MetaDataXmlUtilities.stringToXmlString(this.flattenedValue)
                });

            writer.closeElement("flattened");
        }

        writer.closeElement("Field");
    }
}
