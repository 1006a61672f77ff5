package com.oracle.determinations.util.contract;

/**
 * Receives the values of a JSON document as {@link JSONSchema#validate} walks it, in document
 * order. field is the member name, or null for the root and for array items.
 */
public interface JSONVisitor
{
	public void enterObject(String field, JSONSchemaObject objSchema);

	public void leaveObject(String field, JSONSchemaObject objSchema);

	public void enterArray(String field, JSONSchemaArray arrSchema);

	public void leaveArray(String field, JSONSchemaArray arrSchema);

	public void enterArrayItem(JSONSchemaArray arrSchema);

	public void leaveArrayItem(JSONSchemaArray arrSchema);

	public void stringValue(String field, String v, JSONSchemaString schema);

	public void numberValue(String field, Number v, JSONSchemaNumber schema);

	public void booleanValue(String field, boolean v, JSONSchemaBoolean schema);
}
