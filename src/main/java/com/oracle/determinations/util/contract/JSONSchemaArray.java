package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

/**
 * An array whose items all have one schema. When bound to a relationship, each item stands for
 * one target instance of it.
 */
public class JSONSchemaArray extends JSONSchema
{
	private final String relationship;
	private final JSONSchema itemSchema;

	public JSONSchemaArray(String relationship, JSONSchema itemSchema, String description)
	{
		super(description);
		this.relationship = relationship;
		this.itemSchema = itemSchema;
	}

	/** The bound relationship, or null. */
	public String getRelationship()
	{
		return relationship;
	}

	public JSONSchema getItemSchema()
	{
		return itemSchema;
	}

	@Override
	protected void validateValue(String field, Object value, JSONVisitor visitor)
	{
		if (!(value instanceof JSONArray))
			throw SchemaValidationException.forField(field, "expected an array but found " + typeName(value));
		JSONArray arr = (JSONArray) value;
		visitor.enterArray(field, this);
		for (int i = 0; i < arr.length(); i++)
		{
			visitor.enterArrayItem(this);
			itemSchema.validate(null, arr.opt(i), visitor);
			visitor.leaveArrayItem(this);
		}
		visitor.leaveArray(field, this);
	}

	@Override
	protected void writeSwagger(JSONObject o)
	{
		o.put("type", "array");
		o.put("items", itemSchema.getSwaggerSchema());
	}
}
