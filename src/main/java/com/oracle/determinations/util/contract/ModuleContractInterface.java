package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

/**
 * One named operation of a module contract: the schema of its input and of its output.
 */
public class ModuleContractInterface
{
	private final String name;
	private final JSONSchema inputSchema;
	private final JSONSchema outputSchema;

	public ModuleContractInterface(String name, JSONSchema inputSchema, JSONSchema outputSchema)
	{
		this.name = name == null ? "" : name;
		this.inputSchema = inputSchema;
		this.outputSchema = outputSchema;
	}

	/**
	 * {"name": "", "input": {schema}, "output": {schema}}; a missing name is "".
	 */
	public static ModuleContractInterface fromJSON(JSONObject json)
	{
		return new ModuleContractInterface(json.optString("name", ""),
				JSONSchema.fromJSON(json.getJSONObject("input")),
				JSONSchema.fromJSON(json.getJSONObject("output")));
	}

	/** The name; "" for the module's default interface. */
	public String getName()
	{
		return name;
	}

	public JSONSchema getInputSchema()
	{
		return inputSchema;
	}

	public JSONSchema getOutputSchema()
	{
		return outputSchema;
	}
}
