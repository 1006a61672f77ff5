/*
 * Accepts only JSON booleans, failing otherwise, and passes each to the visitor's booleanValue
 * with this schema; the Swagger form is the plain boolean type.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

/**
 * A boolean.
 */
public class JSONSchemaBoolean extends JSONSchema
{
	private final String attribute;

	public JSONSchemaBoolean(String attribute, String description)
	{
		super(description);
		this.attribute = attribute;
	}

	/** The bound attribute, or null. */
	public String getAttribute()
	{
		return attribute;
	}

	@Override
	protected void validateValue(String field, Object value, JSONVisitor visitor)
	{
		if (!(value instanceof Boolean))
			throw SchemaValidationException.forField(field, "expected a boolean but found " + typeName(value));
		// A JSON null never gets here, because validate skips it before calling validateValue.
		visitor.booleanValue(field, ((Boolean) value).booleanValue(), this);
	}

	@Override
	protected void writeSwagger(JSONObject o)
	{
		o.put("type", "boolean");
	}
}
