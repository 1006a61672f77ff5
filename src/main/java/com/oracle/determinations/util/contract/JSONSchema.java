package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

/**
 * One node of a contract schema: a JSON Schema subset (object, array, string, number, integer,
 * boolean) whose leaves may be bound to a policy model attribute ("attribute") and whose arrays
 * may be bound to a relationship ("relationship"). For example
 * <pre>
 * {"type": "object",
 *  "properties": {
 *    "income": {"type": "number", "attribute": "income"},
 *    "children": {"type": "array", "relationship": "children",
 *                 "items": {"type": "object", "properties": {"dob": {"type": "string", "format": "date", "attribute": "child_dob"}}}}},
 *  "required": ["income"]}
 * </pre>
 */
public abstract class JSONSchema
{
	private final String description;

	protected JSONSchema(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Checks the value against this schema and passes it to the visitor as it goes. A JSON null
	 * passes any schema and is not visited.
	 *
	 * @param field the member name holding the value, null for the root or an array item
	 * @throws SchemaValidationException at the first value that does not fit
	 */
	public void validate(String field, Object value, JSONVisitor visitor)
	{
		if (value == null || JSONObject.NULL.equals(value))
			return;
		validateValue(field, value, visitor);
	}

	protected abstract void validateValue(String field, Object value, JSONVisitor visitor);

	/**
	 * The schema as Swagger 2.0 (JSON Schema) text, without the attribute and relationship
	 * bindings.
	 */
	public JSONObject getSwaggerSchema()
	{
		JSONObject o = new JSONObject();
		writeSwagger(o);
		if (description != null)
			o.put("description", description);
		return o;
	}

	protected abstract void writeSwagger(JSONObject o);

	/**
	 * Builds a schema from its JSON form (see the class comment).
	 *
	 * @throws SchemaValidationException for a type that is missing or not supported
	 */
	public static JSONSchema fromJSON(JSONObject json)
	{
		String type = json.optString("type", null);
		String description = json.optString("description", null);
		if ("object".equals(type))
			return JSONSchemaObject.fromJSON(json, description);
		if ("array".equals(type))
			return new JSONSchemaArray(json.optString("relationship", null),
					fromJSON(json.getJSONObject("items")), description);
		if ("string".equals(type))
			return new JSONSchemaString(json.optString("attribute", null), json.optString("format", ""), description);
		if ("number".equals(type) || "integer".equals(type))
			return new JSONSchemaNumber(json.optString("attribute", null), "integer".equals(type), description);
		if ("boolean".equals(type))
			return new JSONSchemaBoolean(json.optString("attribute", null), description);
		throw new SchemaValidationException("Unsupported schema type: " + type);
	}

	static String typeName(Object value)
	{
		if (value instanceof JSONObject)
			return "an object";
		if (value instanceof com.oracle.determinations.util.json.JSONArray)
			return "an array";
		if (value instanceof String)
			return "a string";
		if (value instanceof Number)
			return "a number";
		if (value instanceof Boolean)
			return "a boolean";
		return value.getClass().getSimpleName();
	}
}
