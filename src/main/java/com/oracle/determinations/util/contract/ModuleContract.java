package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contract of a module (policy model): its version and the interfaces it can be assessed
 * through. JSON form:
 * <pre>
 * {"version": "1.0",
 *  "interfaces": [{"name": "", "input": {schema}, "output": {schema}}, ...]}
 * </pre>
 * with schemas as described in {@link JSONSchema}.
 */
public class ModuleContract
{
	private final String version;
	private final List<ModuleContractInterface> interfaces;

	public ModuleContract(String version, List<ModuleContractInterface> interfaces)
	{
		this.version = version;
		this.interfaces = Collections.unmodifiableList(new ArrayList<ModuleContractInterface>(interfaces));
	}

	/**
	 * @throws SchemaValidationException for an unsupported schema
	 * @throws com.oracle.determinations.util.json.JSONException for a structure error
	 */
	public static ModuleContract fromJSON(JSONObject json)
	{
		List<ModuleContractInterface> ifaces = new ArrayList<ModuleContractInterface>();
		JSONArray arr = json.optJSONArray("interfaces");
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
				ifaces.add(ModuleContractInterface.fromJSON(arr.getJSONObject(i)));
		}
		return new ModuleContract(json.optString("version", ""), ifaces);
	}

	/**
	 * Reads the UTF-8 JSON form from the stream, which is not closed.
	 */
	public static ModuleContract read(InputStream in) throws IOException
	{
		return fromJSON(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
	}

	public String getVersion()
	{
		return version;
	}

	public List<ModuleContractInterface> getInterfaces()
	{
		return interfaces;
	}

	/**
	 * The interface with that name ("" for the default one), or null.
	 */
	public ModuleContractInterface getInterface(String name)
	{
		for (ModuleContractInterface iface : interfaces)
		{
			if (iface.getName().equals(name == null ? "" : name))
				return iface;
		}
		return null;
	}
}
