package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;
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
 * Represents a single 'value' in a enumeration.
 */
public class MetaDataEnumValue implements XMLObject {

	/**
	 * The datasource ID of the enumeration value. May be {@code null}.
	 */
	private final String id;

	/**
	 * The value of the enumeration value.
	 */
	private final Object value;

	/**
	 * The display flag of the value. May be {@code null}.
	 */
	private final String display;

	/**
	 * Reference to the enumeration which was the source for this object.
	 */
	private MetaDataEnumeration enumeration;

	/**
	 * Projects can declare hierachical value to value mappings. In effect,
	 * this is an enumeration which refers to another enumeration, using the referred enumeration as the value set.
	 * This way, choosing enumeration value "A" would implicitly also imply values "B" and "C" from the
	 * referenced enumeration.
	 * <p>
	 * This field references all of the value mappings initiating from this enumeration value. For example, if this field
	 * is for value "A", then it refers to all values imply by "A". It may be empty.
	 */
	private final List<MetaDataEnumValue> children = new ArrayList<>();

	/**
	 * References the parent-most object in the hierarchical list, i.e., the triggering enumeration value that
	 * led the display (used for MultiSelect mappings. For example, if the enum collection had:
	 * <ul>
	 * <li>B, Implies C, D</li>
	 * <li>D, Implies F</li>
	 * </ul>
	 * 
	 * Then the display parent of value F would be B.
	 */
	private MetaDataEnumValue displayParent = null;

	/**
	 * Image data and URL are alternatives. When both are set, writeXML writes only the base64
	 * data.
	 */
	private String uncheckedImgBase64 = null;

	private String uncheckedImgType = null;

	private String uncheckedImgUrl = null;

	private String checkedImgBase64 = null;

	private String checkedImgType = null;

	private String checkedImgUrl = null;

	/**
	 * Constructor.
	 * 
	 * @param enumeration	The enumeration.
	 * @param dsId			The datasource ID. May be {@code null}.
	 * @param value			The value.
	 * @param display		The display flag. May be {@code null}.
	 */
	MetaDataEnumValue(MetaDataEnumeration enumeration, String dsId, Object value, String display)  {
		// enumeration must be non-null before writeXML, because valueToCanonical reads its type.
		this.id = dsId;
		this.value = value;
		this.enumeration = enumeration;
		this.display = display;
	}

	/**
	 * Returns the datasource ID of the enumeration value.
	 * 
	 * @return A datasource ID. May be {@code null}.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Returns the value of this enumeration value.
	 * 
	 * @return The value.
	 */
	public Object getValue() {
		return this.value;
	}

	/**
	 * @return the display flag
	 */
	public String getDisplay() {
		return this.display;
	}

	/**
	 * Returns the enumeration this enumeration value belongs to.
	 * 
	 * @return The enumeration the value belongs to.
	 */
	public MetaDataEnumeration getEnumeration() {
		return this.enumeration;
	}

	/**
	 * 
	 * @return the uncheckedImgBase64
	 */
	public String getUncheckedImgBase64() {
		return this.uncheckedImgBase64;
	}

	/**
	 * 
	 * @return the uncheckedImgType
	 */
	public String getUncheckedImgType() {
		return this.uncheckedImgType;
	}

	/**
	 * 
	 * @param uncheckedImgBase64 the uncheckedImgBase64 to set
	 * @param type the image type
	 */
	public void setUncheckedImgBase64(String uncheckedImgBase64, String type) {
		// The type is kept with the data and written as its "type" attribute.
		this.uncheckedImgBase64 = uncheckedImgBase64;
		this.uncheckedImgType = type;
	}

	/**
	 * 
	 * @return the uncheckedImgUrl
	 */
	public String getUncheckedImgUrl() {
		return this.uncheckedImgUrl;
	}

	/**
	 * 
	 * @param uncheckedImgUrl the uncheckedImgUrl to set
	 */
	public void setUncheckedImgUrl(String uncheckedImgUrl) {
		this.uncheckedImgUrl = uncheckedImgUrl;
	}

	/**
	 * 
	 * @return the checkedImgBase64
	 */
	public String getCheckedImgBase64() {
		return this.checkedImgBase64;
	}

	/**
	 * 
	 * @return the checkedImgType
	 */
	public String getCheckedImgType() {
		return this.checkedImgType;
	}

	/**
	 * 
	 * @param checkedImgBase64 the checkedImgBase64 to set
	 * @param type the image type
	 */
	public void setCheckedImgBase64(String checkedImgBase64, String type) {
		this.checkedImgBase64 = checkedImgBase64;
		this.checkedImgType = type;
	}

	/**
	 * 
	 * @return the checkedImgUrl
	 */
	public String getCheckedImgUrl() {
		return this.checkedImgUrl;
	}

	/**
	 * 
	 * @param checkedImgUrl the checkedImgUrl to set
	 */
	public void setCheckedImgUrl(String checkedImgUrl) {
		this.checkedImgUrl = checkedImgUrl;
	}

	/**
	 * Registers an enumeration value which is to be implied when this value is selected.
	 * 
	 * @param childVal The enumeration value to associate to this value.
	 */
	public void addChildValue(MetaDataEnumValue childVal)  {
		// No null or duplicate check is made. Insertion order is the order of ChildVal elements in
		// the XML.
		this.children.add(childVal);
	}

	/**
	 * 
	 * @return the display parent
	 */
	public MetaDataEnumValue getDisplayParent()  {
		return this.displayParent;
	}

	/**
	 * 
	 * @param displayParent the display parent to set
	 */
	public void setDisplayParent(MetaDataEnumValue displayParent) {
		this.displayParent = displayParent;
	}

	/**
	 * 
	 * @return the unmodifiable child list
	 */
	public List<MetaDataEnumValue> getChildren() {
		// This is a read-only view, so later calls to addChildValue show through it.
		return Collections.unmodifiableList(this.children);
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.xml.XMLObject#writeXML(com.oracle.determinations.util.xml.XMLWriter)
	 */
	@Override
	public void writeXML(XMLWriter writer) throws IOException {
		XMLAttributes attributes = new XMLAttributes();
		// This is an identity comparison with the singleton. An uncertain value gets no "value"
		// attribute.
		if(this.value == Uncertain.INSTANCE)
			attributes.add("is-uncertain", "true");
		else attributes.add("value", valueToCanonical());
		if(this.id != null)
			attributes.add("datasource-id", this.id);
		if(this.display != null)
			attributes.add("display", this.display);
		if(this.displayParent != null)
			attributes.add("display-parent", displayParent.valueToCanonical());
		writer.openElement("Value", attributes);
		for(MetaDataEnumValue childVal : this.children)
			writer.writeElement("ChildVal", childVal.valueToCanonical());
		// Embedded data takes precedence. The URL is written only when there is no base64 data.
		if (this.uncheckedImgBase64 != null)
			writer.writeElement("UncheckedImageData", new String[] { "type" }, new String[] { this.uncheckedImgType }, this.uncheckedImgBase64);
		else if (this.uncheckedImgUrl != null)
			writer.writeElement("UncheckedImageUrl", this.uncheckedImgUrl);
		if (this.checkedImgBase64 != null)
			writer.writeElement("CheckedImageData", new String[] { "type" }, new String[] { this.checkedImgType }, this.checkedImgBase64);
		else if (this.checkedImgUrl != null)
			writer.writeElement("CheckedImageUrl", this.checkedImgUrl);
		writer.closeElement("Value");
	}

	/**
	 * Encode the contained value to a string using the canonical encoding for the
	 * enumeration type.
	 * @return a XML encoded string
	 */
	private String valueToCanonical()  {
		// The value must be of the Java type matching the enumeration type, or the cast throws
		// ClassCastException.
		switch(this.enumeration.getType())  {
		case STRING:
			return (String)this.value;
		case INTEGER:
		case LONG:
			return this.value.toString();
		case DECIMAL:
			// US symbols make "." the separator whatever the default locale. At least one fraction
			// digit is kept, so 3 gives "3.0" and 2.50 gives "2.5".
			return new DecimalFormat("0.0########################", new DecimalFormatSymbols(Locale.US)).format(this.value);
		case DATE:
			return ((YearMonthDay)this.value).toString();
		case DATETIME:
			// Always formatted in GMT, so the output does not depend on the server's time zone.
			return DateTimeFormatter.formatISO(TimeZone.getTimeZone("GMT"), (Date)this.value);
		case TIMEOFDAY:
			return ((TimeOfDay)this.value).toString();
		case BOOLEAN:
			return ((Boolean)this.value).booleanValue() ? "true" : "false";
		default:
			// Any type not listed, including one added later to the enumeration type, fails here
			// at write time.
			throw new IllegalArgumentException("Enumerations do not support data type: " + this.enumeration.getType());
		}
	}
}
