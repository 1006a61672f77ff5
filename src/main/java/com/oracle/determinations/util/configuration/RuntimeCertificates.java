package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The public certificates the hub trusts, by alias; each certificate is its stored text (PEM). The
 * runtime builds its trust store from them.
 */
public class RuntimeCertificates
{
	private final Map<String, String> certificates;

	public RuntimeCertificates(Map<String, String> certificates)
	{
		this.certificates = certificates == null ? Collections.<String, String>emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<String, String>(certificates));
	}

	/**
	 * @return alias to certificate text
	 */
	public Map<String, String> getCertificates()
	{
		return certificates;
	}

	/**
	 * One object per certificate: <code>{"alias": ..., "certificate": ...}</code>.
	 */
	public static JSONArray toJSONArray(RuntimeCertificates certificates)
	{
		JSONArray result = new JSONArray();

		for (Map.Entry<String, String> entry : certificates.certificates.entrySet())
		{
			result.put(new JSONObject().put("alias", entry.getKey()).put("certificate", entry.getValue()));
		}

		return result;
	}

	public static RuntimeCertificates fromJSONArray(JSONArray items)
	{
		Map<String, String> certificates = new LinkedHashMap<String, String>();

		for (int i = 0; i < items.length(); i++)
		{
			JSONObject obj = items.getJSONObject(i);
			certificates.put(obj.getString("alias"), obj.getString("certificate"));
		}

		return new RuntimeCertificates(certificates);
	}
}
