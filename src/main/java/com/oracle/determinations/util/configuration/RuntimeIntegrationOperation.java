/*
 * Holds an immutable description of one integration operation and converts it to and from the JSON
 * object the hub sends the runtime. Query parameter names are kept as an unmodifiable set in
 * insertion order, and fromJSON rebuilds that set from the "queryParams" array.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One operation of an integration data service as the hub describes it to a runtime: its mapping
 * type (load, save, ...), name, the URL to invoke, the query parameters it accepts and whether it is
 * registered.
 */
public class RuntimeIntegrationOperation
{
	private final String type;
	private final String name;
	private final String invokeUrl;
	private final Set<String> queryParamNames;
	private final boolean registered;

	public RuntimeIntegrationOperation(String type, String name, String invokeUrl, Set<String> queryParamNames, boolean registered)
	{
		this.type = type;
		this.name = name;
		this.invokeUrl = invokeUrl;
		// The copy keeps later changes to the caller's set from showing, keeps the order and
		// merges duplicates; null becomes an empty set, so getQueryParamNames never returns null.
		this.queryParamNames = queryParamNames == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<String>(queryParamNames));
		this.registered = registered;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getInvokeUrl()
	{
		return invokeUrl;
	}

	public Set<String> getQueryParamNames()
	{
		return queryParamNames;
	}

	public boolean isRegistered()
	{
		return registered;
	}

	JSONObject toJSON()
	{
		// The invoke URL is written under the key "url", the same key fromJSON reads it back from.
		return new JSONObject()
				.put("type", type)
				.put("name", name)
				.put("url", invokeUrl)
				.put("queryParams", new JSONArray(queryParamNames))
				.put("registered", registered);
	}

	static RuntimeIntegrationOperation fromJSON(JSONObject obj)
	{
		JSONArray params = obj.optJSONArray("queryParams");
		Set<String> names = new LinkedHashSet<String>();

		if (params != null)
		{
			names.addAll(JSONSerialiser.parseJSONStringArray(params));
		}

		// Missing keys fall back to null strings and registered false, and a missing array gives
		// no parameters: {"type":"load"} yields type load, no name or URL, an empty set and
		// unregistered.
		return new RuntimeIntegrationOperation(obj.optString("type", null), obj.optString("name", null), obj.optString("url", null), names,
				obj.optBoolean("registered", false));
	}
}
