/*
 * Stores an ordered set of typed values and writes them as an Enumeration XML element. addValue
 * keeps each value in three structures in step: a list that fixes output order, a map by value and
 * a map by datasource id. Values must be unique within an enumeration, and ids must be unique
 * unless the caller allows replacement. An optional child enumeration is referenced in the output
 * only by its id and type.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Represents an enumeration of a specific value type (including strings)
 */
public class MetaDataEnumeration
	implements XMLObject
{
	private final String                                   		id;
	private String                                   		name;
	private final MetaDataFieldType                      	type;
	private MetaDataEnumeration								childEnum = null;
	private final List<MetaDataEnumValue>              		enumVals = new ArrayList<MetaDataEnumValue>();
	/**
	 * valsByVal holds every value, while valsById holds only values added with a non-null id, so
	 * several values without an id can coexist.
	 */
	private final HashMap<Object,MetaDataEnumValue>   		valsByVal = new HashMap<Object,MetaDataEnumValue>();
	private final HashMap<Object,MetaDataEnumValue>   		valsById = new HashMap<Object,MetaDataEnumValue>();

	public MetaDataEnumeration(String id, String name, MetaDataFieldType type)
	{
		this.id = id;
		this.name = name;
		// The type decides how each value is written, so a null type is rejected at construction
		// with NullPointerException.
		this.type = Objects.requireNonNull(type);
	}

	public String getId() { return this.id; }

	public String getName() { return this.name; }
	public void setName(String val) { name = val ; }

	public MetaDataFieldType getType() { return this.type; }

	public List<MetaDataEnumValue> getEnumVals()
	{
		return Collections.unmodifiableList(this.enumVals);
	}

	public MetaDataEnumValue addValue(Object value) {
		return addValue(null,value,null,true);
	}

	public MetaDataEnumValue addValue(Object value, String display) {
		return addValue(null,value,display,true);
	}

	/**
	 * @param id underlying datasource id
	 * @param value as internal engine value
	 * @param display shown to user
	 * @param failOnDuplicateId an existing value with the same id is replaced when false else fails
	 * @return the value added
	 */
	public MetaDataEnumValue addValue(String id, Object value, String display, boolean failOnDuplicateId) {
		// Value uniqueness is checked first, whatever failOnDuplicateId says: adding id 7 with
		// value A when id 7 already holds A throws here, even with replacement allowed.
		if(valsByVal.containsKey(value))
			throw new IllegalArgumentException(String.format("Duplicate enumeration value '%s' in '%s' with IDs '%s' and '%s'",value,this.name,valsByVal.get(value).getId(),id));

		if( id != null )
		{
			if( valsById.containsKey(id) ) {
				if( failOnDuplicateId )
					throw new IllegalArgumentException(String.format("Duplicate enumeration ID '%s' in '%s' with values '%s' and '%s'",id,this.name,valsById.get(id).getValue(),value));

				// If we are not to fail on duplicates, remove and shadow:
				enumVals.remove(valsByVal.remove(valsById.remove(id).getValue()));
			}
		}

		MetaDataEnumValue	ev = new MetaDataEnumValue(this, id, value, display);
		this.enumVals.add(ev);
	    	this.valsByVal.put(value, ev);

	    	if( id != null )
			valsById.put(id,ev);

	    	return ev;
	}

	public MetaDataEnumeration 			getChildEnum() { return childEnum; }
	public void 					setChildEnum( MetaDataEnumeration	val ) { childEnum = val; }

	public MetaDataEnumValue			getValueById( String id ) {
		return valsById.get(id);
	}

	public MetaDataEnumValue			getByValue( Object value ) {
		return valsByVal.get(value);
	}

	@Override
	public void writeXML(XMLWriter writer) throws IOException
	{
		// An enumeration without values writes nothing at all, not even an empty element.
		if (this.enumVals.size() > 0)
		{
			String[] names;
			String[] vals;

			// The child enumeration's id and type are written as attributes; its values are not
			// written here.
			if( this.childEnum != null ) {
				names = new String[]{"id","name", "type", "child-enum", "child-enum-type" };
		        vals  = new String[]{id, this.name, this.type.toString(), this.childEnum.getId(), this.childEnum.getType().toString() };
		    } else {
				names = new String[]{"id","name", "type"};
		        vals  = new String[]{id, this.name, this.type.toString() };
		    }

			writer.openElement("Enumeration", names, vals );

			for (MetaDataEnumValue ev : this.enumVals)
				ev.writeXML(writer);

			writer.closeElement("Enumeration");
		}
	}

}
