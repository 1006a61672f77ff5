package com.oracle.determinations.util.configuration;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client private keys a runtime may use for its data services, by key name, each in the
 * encoded key store form the hub stores it in.
 */
public class RuntimeKeyStores
{
	private final Map<String, String> keyStores;

	public RuntimeKeyStores(Map<String, String> keyStores)
	{
		this.keyStores = keyStores == null ? Collections.<String, String>emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<String, String>(keyStores));
	}

	/**
	 * @return key name to encoded key store
	 */
	public Map<String, String> getKeyStores()
	{
		return keyStores;
	}

	/**
	 * Decodes every key store.
	 *
	 * @throws IllegalStateException when one of them cannot be decoded
	 */
	public Map<String, KeyStore.Builder> getKeyStoreBuilders()
	{
		Map<String, KeyStore.Builder> builders = new HashMap<String, KeyStore.Builder>(keyStores.size());

		for (Map.Entry<String, String> entry : keyStores.entrySet())
		{
			try
			{
				builders.put(entry.getKey(), EncoderFactory.builderFromPrivateKeyStore(entry.getValue()));
			}
			catch (Exception ex)
			{
				throw new IllegalStateException("Private key store '" + entry.getKey() + "' cannot be decoded: " + ex.getMessage(), ex);
			}
		}

		return builders;
	}

	/**
	 * One object per key store: <code>{"name": ..., "keystore": ...}</code>.
	 */
	public static JSONArray toJSONArray(RuntimeKeyStores keyStores)
	{
		JSONArray result = new JSONArray();

		for (Map.Entry<String, String> entry : keyStores.keyStores.entrySet())
		{
			result.put(new JSONObject().put("name", entry.getKey()).put("keystore", entry.getValue()));
		}

		return result;
	}

	public static RuntimeKeyStores fromJSONArray(JSONArray items)
	{
		Map<String, String> keyStores = new LinkedHashMap<String, String>();

		for (int i = 0; i < items.length(); i++)
		{
			JSONObject obj = items.getJSONObject(i);
			keyStores.put(obj.getString("name"), obj.getString("keystore"));
		}

		return new RuntimeKeyStores(keyStores);
	}
}
