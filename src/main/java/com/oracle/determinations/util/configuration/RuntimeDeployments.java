/*
 * Indexes a list of active deployments for lookup. The constructor keeps its own copy of the list
 * and fills three indexes in one pass: the non-empty namespaces, deployments keyed by
 * "name@namespace", and both data-service endpoint forms of each name mapped back to that name.
 * getActivationForName adds a runtime-version filter on top of these. The static methods turn a
 * deployment list into a JSON array and turn such an array back into a new index.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.EndpointNames;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuntimeDeployments {

	private final List<RuntimeActiveDeployment> deployments;

	private final Set<String> namespaces = new HashSet<>();
	private final Map<String, String> dsDeploymentNameLookup = new HashMap<>();
	private final Map<String, RuntimeActiveDeployment> deploymentByQualifiedName = new HashMap<>();

	public RuntimeDeployments(List<RuntimeActiveDeployment> deployments) {
		this.deployments = new ArrayList<>(deployments);
		for (RuntimeActiveDeployment deployment : deployments) {
			// Namespaces are expected to be non-null; the empty namespace is left out of the set.
			if (deployment.getNamespace().length() > 0) {
				namespaces.add(deployment.getNamespace());
			}
			// Two deployments with the same name and namespace both stay in the list, but the map
			// keeps only the later one.
			deploymentByQualifiedName.put(makeQualifiedName(deployment.getName(), deployment.getNamespace()), deployment);
			// Both endpoint name forms lead to the same deployment name; if two names give the
			// same endpoint string, the later one wins.
			dsDeploymentNameLookup.put(EndpointNames.getRulebaseEndpointNameForDS(deployment.getName()), deployment.getName());
			dsDeploymentNameLookup.put(EndpointNames.getRulebaseEndpointNameForDS112(deployment.getName()), deployment.getName());
		}
	}

	public List<RuntimeActiveDeployment> getActivations() {
		return deployments;
	}

	public Set<String> getNamespaces() {
		return namespaces;
	}

	public String lookupDSDeploymentName(String dsEndpointDeploymentName) {
		return dsDeploymentNameLookup.get(dsEndpointDeploymentName);
	}

	public RuntimeActiveDeployment getDeployment(String deployment, String deploymentNamespace) {
		return deploymentByQualifiedName.get(makeQualifiedName(deployment, deploymentNamespace));
	}

	/**
	 * The deployment with the given name (in the default namespace if there is one there, else the
	 * first of that name), when its runtime version is the one given; a null runtime version
	 * accepts any. Null when there is no such deployment.
	 */
	public RuntimeActiveDeployment getActivationForName(String name, String runtimeVersion) {
		// Tries the empty namespace first, through the key "name@". If that misses, it takes the
		// first deployment in list order with that name, in any namespace.
		RuntimeActiveDeployment deployment = getDeployment(name, "");
		if (deployment == null) {
			for (RuntimeActiveDeployment d : deployments) {
				if (d.getName().equals(name)) {
					deployment = d;
					break;
				}
			}
		}
		return matchesRuntimeVersion(deployment, runtimeVersion) ? deployment : null;
	}

	private static boolean matchesRuntimeVersion(RuntimeActiveDeployment deployment, String runtimeVersion) {
		if (deployment == null) {
			return false;
		}
		// A null requested version accepts any deployment. When a version is requested, a
		// deployment with no runtime version is rejected, and the rest are compared with
		// VersionUtils.isVersion.
		return runtimeVersion == null
				|| (deployment.getRuntimeVersion() != null && VersionUtils.isVersion(deployment.getRuntimeVersion(), runtimeVersion));
	}

	private static String makeQualifiedName(String deploymentName, String deploymentNamespace) {
		// For example, name "Benefits" in the empty namespace gives the key "Benefits@".
		return deploymentName + "@" + deploymentNamespace;
	}

	public static JSONArray toJSONArray(List<RuntimeActiveDeployment> activations) {
		JSONArray result = new JSONArray();
		for (RuntimeActiveDeployment deployment : activations) {
			// "services" starts as an empty array, so the loop below adds each service's string
			// form to it, and a deployment with no services is written with [].
			JSONObject obj = new JSONObject()
					.put("name", deployment.getName())
					.put("namespace", deployment.getNamespace())
					.put("identifier", deployment.getIdentifier())
					.put("version", deployment.getVersion())
					.put("runtime", deployment.getReleaseVersionCompat())
					.put("liveProject", deployment.isLiveProject())
					.put("services", new JSONArray())
					.put("namespace", deployment.getNamespace())
					.put("collections", new JSONArray(deployment.getCollections()));
			for (DeploymentService s : deployment.getServices()) {
				obj.append("services", s.toString());
			}
			result.put(obj);
		}
		return result;
	}

	public static RuntimeDeployments fromJSONArray(JSONArray items) {
		ArrayList<RuntimeActiveDeployment> deployments = new ArrayList<>();
		for (int idx = 0; idx < items.length(); idx++) {
			// name, identifier, runtime, services and collections are read with getters that
			// require them; namespace, version and liveProject use the opt readers, and
			// liveProject falls back to false.
			JSONObject obj = items.getJSONObject(idx);
			RuntimeActiveDeployment deployment = new RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder()
					.setName(obj.getString("name"))
					.setNamespace(obj.optString("namespace"))
					.setIdentifier(obj.getString("identifier"))
					.setVersion(obj.optInt("version"))
					.setReleaseVersionCompat(obj.getString("runtime"))
					.setLiveProject(obj.optBoolean("liveProject", false))
					.setServices(JSONSerialiser.parseJSONStringArray(obj.getJSONArray("services")))
					.setCollections(JSONSerialiser.parseJSONStringArray(obj.getJSONArray("collections")))
					.build();
			deployments.add(deployment);
		}
		return new RuntimeDeployments(deployments);
	}

}
