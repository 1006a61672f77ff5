/*
 * Accepts any JSON Number, and for integer schemas only whole values, then passes it to the
 * visitor; integerOnly also picks the Swagger type.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

/**
 * A number; "integer" schemas accept whole numbers only.
 */
public class JSONSchemaNumber extends JSONSchema
{
	private final String attribute;
	private final boolean integerOnly;

	public JSONSchemaNumber(String attribute, boolean integerOnly, String description)
	{
		super(description);
		this.attribute = attribute;
		this.integerOnly = integerOnly;
	}

	/** The bound attribute, or null. */
	public String getAttribute()
	{
		return attribute;
	}

	public boolean isIntegerOnly()
	{
		return integerOnly;
	}

	@Override
	protected void validateValue(String field, Object value, JSONVisitor visitor)
	{
		if (!(value instanceof Number))
			throw SchemaValidationException.forField(field, "expected a number but found " + typeName(value));
		Number n = (Number) value;
		if (integerOnly)
		{
			double d = n.doubleValue();
			// Through double, 3.0 counts as whole and 3.5 does not; infinity must be tested by
			// name because rint returns it unchanged, so it would otherwise pass.
			if (Double.isInfinite(d) || Double.isNaN(d) || d != Math.rint(d))
				throw SchemaValidationException.forField(field, "expected a whole number but found " + n);
		}
		// The visitor gets the Number as given, not the double used for the check.
		visitor.numberValue(field, n, this);
	}

	@Override
	protected void writeSwagger(JSONObject o)
	{
		o.put("type", integerOnly ? "integer" : "number");
	}
}
