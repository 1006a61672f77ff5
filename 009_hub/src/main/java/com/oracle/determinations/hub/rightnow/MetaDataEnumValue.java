/*
 * Holds one value of an enumeration together with its datasource id, display text, child values,
 * display parent and optional checked and unchecked images, and writes it as a Value XML element.
 * Instances are created by MetaDataEnumeration.addValue, which passes in the owning enumeration.
 * That enumeration's type decides how the value, the child values and the display parent are
 * turned into text. Child values and the display parent are written by their canonical value, not
 * by id. Image data and URLs are set after creation and appear in the XML only when present.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Uniquely identifies a value in a value set (i.e. Enumeration)
 */
public class MetaDataEnumValue
	implements XMLObject
{
	private final String id;
    	/**
    	 * The engine value's Java class must match the owning enumeration's type, because
    	 * valueToCanonical casts it by that type; Uncertain.INSTANCE is also allowed and is
    	 * written as is-uncertain.
    	 */
    	private final Object    									value;
    	private final String    									display;
    	private MetaDataEnumeration 								enumeration;
    	private final List<MetaDataEnumValue>						children = new ArrayList<MetaDataEnumValue>();
    	private MetaDataEnumValue									displayParent = null;
	private String										uncheckedImgBase64 = null;
	private String 										uncheckedImgType = null;
	private String										uncheckedImgUrl = null;
	private String										checkedImgBase64 = null;
	private String 										checkedImgType = null;
	private String										checkedImgUrl = null;

    /**
     * Package-private, so values are created only through MetaDataEnumeration, which also indexes
     * them by value and by id.
     */
    MetaDataEnumValue(MetaDataEnumeration enumeration, final String id, final Object value, String display)
    {
	this.id = id;
	this.value = value;
	this.enumeration=enumeration;
	this.display = display;
    }

    public String getId() { return this.id; }

    /**
     * @return this enum value as a valid value for an attribute of {@link MetaDataEnumeration#getType()}
     */
    public Object getValue() { return this.value; }
    public String getDisplay() { return this.display; }

    public MetaDataEnumeration getEnumeration() { return this.enumeration; }

	public String getUncheckedImgBase64() {
		return uncheckedImgBase64;
	}

	public String getUncheckedImgType()
	{
		return uncheckedImgType;
	}

	/**
	 * Sets the image data and its type together, so the type written on UncheckedImageData always
	 * comes from the same call as the data.
	 */
	public void setUncheckedImgBase64(final String uncheckedImgBase64, final String type) {
		this.uncheckedImgBase64 = uncheckedImgBase64;
		this.uncheckedImgType = type;
	}

	public String getUncheckedImgUrl() {
		return uncheckedImgUrl;
	}

	public void setUncheckedImgUrl(String uncheckedImgUrl) {
		this.uncheckedImgUrl = uncheckedImgUrl;
	}

	public String getCheckedImgBase64() {
		return checkedImgBase64;
	}

	public String getCheckedImgType()
	{
		return checkedImgType;
	}

	public void setCheckedImgBase64(final String checkedImgBase64, final String type) {
		this.checkedImgBase64 = checkedImgBase64;
		this.checkedImgType = type;
	}

	public String getCheckedImgUrl() {
		return checkedImgUrl;
	}

	public void setCheckedImgUrl(String checkedImgUrl) {
		this.checkedImgUrl = checkedImgUrl;
	}


	public void addChildValue( MetaDataEnumValue    childVal ){
		children.add(childVal);
	}

	public MetaDataEnumValue	getDisplayParent(){
		return displayParent;
	}

	public void setDisplayParent( MetaDataEnumValue	displayParent ){
		this.displayParent = displayParent;
	}

	/**
	 * Read-only view of the children; addChildValue is the only way to extend the list.
	 */
	public List<MetaDataEnumValue>	getChildren(){
		return Collections.unmodifiableList(children);
	}

    @Override
    public void writeXML(XMLWriter writer) throws IOException
    {
    		final XMLAttributes	attributes = new XMLAttributes();

        // Compares by identity against the shared Uncertain instance: an uncertain value gets
        // is-uncertain instead of a value attribute, and valueToCanonical is not called for it.
        if( this.value == Uncertain.INSTANCE )
        	attributes.add("is-uncertain", "true" );
    		else
        	attributes.add("value", valueToCanonical() );

    		// A null id, display or display parent is left out rather than written as an empty
    		// attribute.
    		if( this.id != null )
	    		attributes.add("datasource-id", this.id );

    		if( this.display != null )
	    		attributes.add("display", this.display );

    		if( this.displayParent != null )
	    		attributes.add("display-parent", this.displayParent.valueToCanonical() );

        writer.openElement( "Value", attributes );

        // Each child is written as a ChildVal element that holds only its canonical value,
        // formatted by the child's own enumeration type.
        for( MetaDataEnumValue childVal : this.children )
        		writer.writeElement("ChildVal", childVal.valueToCanonical() );

        // For each image state the embedded Base64 data takes priority over the URL; at most one
        // of the two elements is written per state, and neither is written when both are null.
        if (this.uncheckedImgBase64 != null)
	        writer.writeElement("UncheckedImageData", new String[]{"type"}, new String[]{this.uncheckedImgType}, this.uncheckedImgBase64);
        else
	        if (this.uncheckedImgUrl != null)
	        	writer.writeElement("UncheckedImageUrl", this.uncheckedImgUrl);

        if (this.checkedImgBase64 != null)
	         writer.writeElement("CheckedImageData", new String[]{"type"}, new String[]{this.checkedImgType}, this.checkedImgBase64);
			else
	         if (this.checkedImgUrl != null)
	        	      writer.writeElement("CheckedImageUrl", this.checkedImgUrl);

        writer.closeElement("Value");
    }

    /**
     * @return  the value in canonical form
     */
    private String valueToCanonical() {
	    	// Switches on the owning enumeration's type, so a value whose class does not match
	    	// that type fails with ClassCastException.
	    	switch( enumeration.getType() ){
	    		case STRING:
		    			return (String)this.value;

	    		case INTEGER:
	    		case LONG: return this.value.toString();

	    		// US symbols keep the decimal point a dot whatever the default locale is. The
	    		// pattern forces at least one fraction digit, so 2 becomes 2.0 and 1.25 stays
	    		// 1.25, and further trailing zeros are dropped.
	    		case DECIMAL: return new DecimalFormat("0.0########################", new DecimalFormatSymbols(Locale.US)).format(this.value);

	    		case DATE: return ((YearMonthDay)this.value).toString();

	    		// Date-times are always rendered in GMT, so the output does not depend on the
	    		// server's time zone.
	    		case DATETIME: return DateTimeFormatter.formatISO(TimeZone.getTimeZone("GMT"), (Date)this.value );

	    		case TIMEOFDAY: return ((TimeOfDay)this.value).toString();

	    		case BOOLEAN: return ((Boolean)this.value).booleanValue()?"true":"false";

	    		// NONE, OBJECT, ENUMERATED_VALUE and every list type reach this branch and throw
	    		// IllegalArgumentException.
	    		default: throw new IllegalArgumentException("Enumerations do not support data type: " + enumeration.getType() );
    		}
    }

}
