/*
 * Upgrades checkpointed interview application data to the current JSON layout and writes the core
 * fields of new checkpoints. upgradeApplicationData reads the stored product version. When the
 * version is missing or older than 12.2.9 it rebuilds the data through upgradeAppDataPre1229. That
 * method walks every key, decodes Java-serialised values through the class-restricted stream from
 * openCheckpointStream, and gathers adaptor-related keys into one data-adaptor-state object.
 * writeCoreAppData stamps the same version string that the upgrade writes.
 */
package com.oracle.determinations.connector.core;

import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.collections.StringMap;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public final class CheckpointUtils {

	public static JSONObject upgradeApplicationData(final JSONObject appData) {
		JSONObject result = new JSONObject();
		final String version = appData.has("product-version") ? appData.getString("product-version") : null;
		// For data at or above 12.2.9 the input object itself is returned, so the version put
		// below changes the caller's appData. Older data is copied into the fresh result instead.
		if (version == null || VersionUtils.isLowerVersion(version, "12.2.9")) upgradeAppDataPre1229(appData, result);
		else result = appData;
		// Adjust version accordingly
		result.put("product-version", "12.2.19.436");
		return result;
	}

	/**
	 * For checkpoint data saved earlier than 12.2.9.
	 * <p/>
	 * In particular:
	 * <ul>
	 *     <li>
	 *         ent-inst-mappings or instance-mapping values become the
	 *         instance-mapping of data-adaptor-state.
	 *     </li>
	 *     <li>
	 *         VisitedScreenSnapshot key instead of visited-screens.
	 *     </li>
	 *     <li>
	 *         DataAdapterContext key holding serialised connection data, so in
	 *         this case we have to construct data-adaptor-state from it.
	 *     </li>
	 * </ul>
	 */
	private static void upgradeAppDataPre1229(final JSONObject appData, final JSONObject upgraded) {
		// Gathers adaptor entries from several legacy keys and is attached to the result only if
		// something was added to it.
		JSONObject adaptorState = new JSONObject();
		for (final String param : appData.keySet()) {
			// Every value is read as a string, including the Base64 blobs handled below.
			final String paramVal = appData.getString(param);
			if (param.equals("VisitedScreenSnapshot")) {
				// Base64 encoded, Java serialised set of screen names
				try (ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(paramVal));
					ObjectInputStream ois = openCheckpointStream(bin))
				{
					@SuppressWarnings("unchecked")
					final HashSet<String> visited = (HashSet<String>)ois.readObject();
					// append builds a JSON array under visited-screens, so the serialised set and
					// the semicolon list can both add to it.
					for (final String screen : visited) upgraded.append("visited-screens", screen);
				} catch (Exception ex) { throw new RuntimeException(ex); }
			} else if (param.equals("visited-screens")) {
				if (paramVal != null && paramVal.length() > 0) {
					// For example, "home;summary" adds two entries. A null or empty value adds
					// nothing.
					for (final String screen : StringUtils.split(paramVal, ";"))
						upgraded.append("visited-screens", screen);
				}
			} else if (param.equals("DataAdapterContext")) {
				// Either an instance mapping (object or string) or a map of
				// connector data keyed by instance.
				try (ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(paramVal));
					ObjectInputStream ois = openCheckpointStream(bin))
				{
					final Object data = ois.readObject();
					// The payload takes one of three shapes: a mapping object, whose serialised
					// form is kept, a ready mapping string, or a StringMap of per-instance
					// connector data.
					if (data instanceof EntityInstanceMapping) {
						adaptorState.put("instance-mapping", ((EntityInstanceMapping)data).serialise());
					} else if (data instanceof String) {
						adaptorState.put("instance-mapping", (String)data);
					} else {
						final StringMap rnConnectorData = (StringMap)data;
						for (final Map.Entry<String,String> entryObj : rnConnectorData.entrySet()) {
							final String key = entryObj.getKey();
							// Only keys whose '#' or '@' sits after the first character are kept.
							// For example, "Contact#12" is stored under "__#RNINST#__Contact#12"
							// with its value unchanged. For "a@b" the value is also prefixed.
							// Other keys are dropped.
							if (key.indexOf('#') > 0)
								adaptorState.put("__#RNINST#__" + key, entryObj.getValue());
							else if (key.indexOf('@') > 0)
								adaptorState.put("__#RNINST#__" + key, "__#RNINST#__" + entryObj.getValue());
						}
					}
				} catch (Exception ex) { throw new RuntimeException(ex); }
			} else if (param.equals("ent-inst-mappings") || param.equals("instance-mapping")) {
				// If both legacy keys exist, or DataAdapterContext also set a mapping, the key
				// visited last in keySet order wins.
				adaptorState.put("instance-mapping", paramVal);
			} else if (param.equals("data-adaptor-state")) {
				try {
					// The stored state is JSON text. It is parsed from UTF-8 bytes and merged key
					// by key, so its entries can overwrite ones added earlier.
					final JSONObject json = new JSONObject(new ByteArrayInputStream(paramVal.getBytes("utf-8")));
					for (final String key : json.keySet()) {
						adaptorState.put(key, json.getString(key));
					}
				} catch (Exception ex) { throw new RuntimeException(); }
			} else if (param.equals("answered-captchas")) {
				if (paramVal != null && paramVal.length() > 0) {
					for (final String id : StringUtils.split(paramVal, ";"))
						upgraded.append("answered-captchas", id);
				}
			} else {
				// Any key not listed above is copied across unchanged.
				upgraded.put(param, paramVal);
			}
		}
		if (adaptorState.length() > 0) upgraded.put("data-adaptor-state", adaptorState);
	}

	private static ObjectInputStream openCheckpointStream(final InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Array class names are unwrapped before the check. For example,
				// "[Ljava.lang.String;" loses its '[' and then its 'L' and ';', leaving
				// "java.lang.String".
				String name = desc.getName();
				while (name.startsWith("[")) name = name.substring(1);
				if (name.startsWith("L") && name.endsWith(";")) name = name.substring(1, name.length() - 1);
				else if (name.length() == 1 && desc.getName().startsWith("[")) return super.resolveClass(desc);
				// Any class outside java.lang, java.util and the application's own package tree
				// stops deserialisation with an InvalidClassException.
				if (!name.startsWith("java.lang.") && !name.startsWith("java.util.")
						&& !name.startsWith("com.oracle.determinations."))
					throw new InvalidClassException(desc.getName(), "Unexpected class in checkpoint data");
				return super.resolveClass(desc);
			}
		};
	}

	public static void writeCoreAppData(final JSONObject appData, final Collection<String> visitedScreen, final String interviewFence) {
		appData.put("product-version", "12.2.19.436");
		// JSONObject.NULL keeps the InterviewFence key present even when no fence is given.
		appData.put("InterviewFence", (interviewFence == null) ? JSONObject.NULL : interviewFence);
		// Screens are written as a JSON array, the form the upgrade also produces.
		appData.put("visited-screens", new JSONArray(visitedScreen));
	}

}
