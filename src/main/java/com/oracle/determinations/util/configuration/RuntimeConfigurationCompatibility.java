package com.oracle.determinations.util.configuration;

/**
 * Adapts a serialised configuration section to the runtime version that asked for it. Every
 * runtime the hub serves reads the current form of the sections (older runtimes skip keys they do
 * not know), so the data is handed on as it is.
 */
public final class RuntimeConfigurationCompatibility
{
	private RuntimeConfigurationCompatibility()
	{
	}

	/**
	 * @param data the section as serialised for the current runtime (JSONObject or JSONArray)
	 * @param key the section's key, e.g. "deployments"
	 * @param version the version of the runtime asking, e.g. "12.2.19.436"
	 * @return the section as that runtime reads it
	 */
	public static Object getCompatibleSerialisedConfiguration(Object data, String key, String version)
	{
		return data;
	}
}
