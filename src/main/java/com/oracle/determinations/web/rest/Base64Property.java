package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;

public final class Base64Property extends Property {

	private final long maxLength;

	/**
	 * Construct an optional base 64 property with no maximum length limit.
	 * 
	 * @param name The name of the property
	 * @param description The description of the property
	 */
	public Base64Property(String name, String description) {
		this(name, description, Long.MAX_VALUE, PropertyAttribute.Optional);
	}
	
	/**
	 * Construct a base 64 property with no maximum length limit.
	 * 
	 * @param name The name of the property
	 * @param description The description of the property
	 * @param attribute The attribute of the property
	 */
	public Base64Property(String name, String description, PropertyAttribute attribute) {
		this(name, description, Long.MAX_VALUE, attribute);
	}
	
	/**
	 * Construct an optional base 64 property with optional maximum length limit.
	 *
	 * @param name The name of the property
	 * @param description The description of the property
	 * @param maxLength The number of encoded bytes (and therefore presented JSON content bytes) allowed
	 *   for the encoded value. Specifying <code>Long.MAX_VALUE</code> or
	 *   <code>0</code> indicates the value may be as long as possible.
	 */
	public Base64Property(String name, String description, long maxLength) {
		this(name, description, maxLength, PropertyAttribute.Optional);
	}
	
	/**
	 * Construct a base 64 property with optional maximum length limit.
	 *
	 * @param name The name of the property
	 * @param description The description of the property
	 * @param maxLength The number of encoded bytes (and therefore presented JSON content bytes) allowed
	 *   for the encoded value. Specifying <code>Long.MAX_VALUE</code> or
	 *   <code>0</code> indicates the value may be as long as possible.
	 * @param attribute The attribute of the property
	 */
	public Base64Property(String name, String description, long maxLength, PropertyAttribute attribute) {
		super(name, Type.BASE64, description, attribute);
		// Zero and negative limits both mean no limit. They are stored as Long.MAX_VALUE, so every
		// later check compares against that one value.
		this.maxLength = maxLength <= 0L ? Long.MAX_VALUE : maxLength;
	}

	@Override
	protected final void writeJsonMetadata(RESTRequest request, boolean forSwagger) {
		final JSONWriter writer = request.getJSONWriter();
		// Normal fields.
		writeBasicJsonMetadata(writer, forSwagger);

		if (forSwagger) {
			writer.key("format").value("byte");
			// maxLength appears in Swagger only when a real limit was given.
			if (maxLength < Long.MAX_VALUE) {
				writer.key("maxLength").value(maxLength);
			}
			// Every base 64 property shows the same fixed Swagger example.
			writer.key("example").value("QmFzZS02NCBkYXRhLg==");
		}
	}

	public long getMaxLength() {
		return maxLength;
	}

}
