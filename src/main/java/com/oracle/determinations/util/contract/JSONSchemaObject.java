/*
 * Validates a JSON object field by field in declaration order, recursing into each field's schema
 * and bracketing the walk with enterObject and leaveObject on the visitor. fromJSON builds the
 * parallel name and schema arrays from "properties" and the required set from "required".
 * writeSwagger emits the same fields and lists required names in field order.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An object with named fields, each with its own schema, in declaration order. Members the schema
 * does not name are allowed and ignored.
 */
public class JSONSchemaObject extends JSONSchema
{
	private final String[] fieldNames;
	private final JSONSchema[] fieldSchemas;
	/**
	 * A set, so duplicate required names collapse; names that match no field are kept but never
	 * checked by validation, and writeSwagger leaves them out.
	 */
	private final Set<String> required;

	/**
	 * fieldNames and fieldSchemas are parallel arrays.
	 */
	public JSONSchemaObject(String[] fieldNames, JSONSchema[] fieldSchemas, String[] required, String description)
	{
		super(description);
		if (fieldNames.length != fieldSchemas.length)
			throw new IllegalArgumentException("field names and schemas differ in number");
		this.fieldNames = fieldNames;
		this.fieldSchemas = fieldSchemas;
		this.required = new HashSet<String>(required == null ? new ArrayList<String>() : Arrays.asList(required));
	}

	static JSONSchemaObject fromJSON(JSONObject json, String description)
	{
		List<String> names = new ArrayList<String>();
		List<JSONSchema> schemas = new ArrayList<JSONSchema>();
		JSONObject props = json.optJSONObject("properties");
		if (props != null)
		{
			// Field order is the order props.keySet() yields.
			for (String name : props.keySet())
			{
				names.add(name);
				schemas.add(JSONSchema.fromJSON(props.getJSONObject(name)));
			}
		}
		List<String> req = new ArrayList<String>();
		JSONArray reqArr = json.optJSONArray("required");
		if (reqArr != null)
		{
			for (int i = 0; i < reqArr.length(); i++)
				req.add(reqArr.getString(i));
		}
		return new JSONSchemaObject(names.toArray(new String[0]), schemas.toArray(new JSONSchema[0]),
				req.toArray(new String[0]), description);
	}

	public String[] getFieldNames()
	{
		return fieldNames;
	}

	public JSONSchema[] getFieldSchemas()
	{
		return fieldSchemas;
	}

	public boolean isRequired(String fieldName)
	{
		return required.contains(fieldName);
	}

	/**
	 * Fields are visited in schema order; a required field that is missing or null fails.
	 */
	@Override
	protected void validateValue(String field, Object value, JSONVisitor visitor)
	{
		if (!(value instanceof JSONObject))
			throw SchemaValidationException.forField(field, "expected an object but found " + typeName(value));
		JSONObject obj = (JSONObject) value;
		visitor.enterObject(field, this);
		for (int i = 0; i < fieldNames.length; i++)
		{
			Object member = obj.opt(fieldNames[i]);
			// A missing member and a JSON null are treated alike: either fails only when the field
			// is required, and otherwise validate below ignores it.
			if ((member == null || JSONObject.NULL.equals(member)) && required.contains(fieldNames[i]))
				throw SchemaValidationException.forField(fieldNames[i], "a value is required");
			// Errors name only the field itself, not its path, so a bad "dob" inside an array item
			// reports field "dob".
			fieldSchemas[i].validate(fieldNames[i], member, visitor);
		}
		visitor.leaveObject(field, this);
	}

	@Override
	protected void writeSwagger(JSONObject o)
	{
		o.put("type", "object");
		JSONObject props = new JSONObject();
		for (int i = 0; i < fieldNames.length; i++)
			props.put(fieldNames[i], fieldSchemas[i].getSwaggerSchema());
		o.put("properties", props);
		// The "required" key is left out when no names are required, rather than written as an
		// empty array.
		if (!required.isEmpty())
		{
			JSONArray req = new JSONArray();
			for (String name : fieldNames)
			{
				if (required.contains(name))
					req.put(name);
			}
			o.put("required", req);
		}
	}
}
