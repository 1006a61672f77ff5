package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

/**
 * A string, optionally with a format ("date", "date-time", "time"; "" for plain text).
 */
public class JSONSchemaString extends JSONSchema
{
	private final String attribute;
	private final String format;

	public JSONSchemaString(String attribute, String format, String description)
	{
		super(description);
		this.attribute = attribute;
		this.format = format == null ? "" : format;
	}

	/** The bound attribute, or null. */
	public String getAttribute()
	{
		return attribute;
	}

	/** The format, "" when none. */
	public String getFormat()
	{
		return format;
	}

	@Override
	protected void validateValue(String field, Object value, JSONVisitor visitor)
	{
		if (!(value instanceof String))
			throw SchemaValidationException.forField(field, "expected a string but found " + typeName(value));
		visitor.stringValue(field, (String) value, this);
	}

	@Override
	protected void writeSwagger(JSONObject o)
	{
		o.put("type", "string");
		if (format.length() > 0)
			o.put("format", format);
	}
}
