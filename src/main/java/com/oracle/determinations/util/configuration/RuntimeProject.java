/*
 * Describes a project by name, workspace, namespace, identifier and its set of deployment
 * services. It is built through a builder that fills one instance, and build rejects it if the
 * name, workspace, services or identifier is null. The static methods convert a list of projects
 * to a JSON array and back. Projects without services are written with no "services" key, which
 * the reader treats as an empty set.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public class RuntimeProject {

	private String name;
	private EnumSet<DeploymentService> services;
	/**
	 * The only field with a default. build does not check it, so setNamespace(null) is accepted.
	 */
	private String namespace = "";
	private String workspace;
	private String identifier;

	public static RuntimeProjectBuilder builder() {
		return new RuntimeProjectBuilder();
	}

	public String getName() {
		return name;
	}

	public EnumSet<DeploymentService> getServices() {
		return services;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getWorkspace() {
		return workspace;
	}

	public String getIdentifier() {
		return identifier;
	}

	@SuppressWarnings("PMD.ProhibitPublicStaticMethods")
	public static class RuntimeProjectBuilder {

		/**
		 * The instance that build returns; every setter writes straight into it.
		 */
		RuntimeProject result = new RuntimeProject();

		public RuntimeProjectBuilder setName(String name) {
			result.name = name;
			return this;
		}

		public RuntimeProjectBuilder setIdentifier(String identifier) {
			result.identifier = identifier;
			return this;
		}

		public RuntimeProjectBuilder setNamespace(String namespace) {
			result.namespace = namespace;
			return this;
		}

		public RuntimeProjectBuilder setServices(EnumSet<DeploymentService> channels) {
			result.services = channels;
			return this;
		}

		public RuntimeProjectBuilder setWorkspace(String workspace) {
			result.workspace = workspace;
			return this;
		}

		public RuntimeProject build() {
			// Any of these four still null makes build throw NullPointerException; namespace is
			// the one field left unchecked.
			Objects.requireNonNull(result.name);
			Objects.requireNonNull(result.workspace);
			Objects.requireNonNull(result.services);
			Objects.requireNonNull(result.identifier);
			return result;
		}

	}

	public static List<RuntimeProject> fromJSONArray(JSONArray items) {
		ArrayList<RuntimeProject> result = new ArrayList<>();
		for (int idx = 0; idx < items.length(); idx++) {
			JSONObject item = items.getJSONObject(idx);
			// Services go into an EnumSet, so a name listed twice is kept once.
			EnumSet<DeploymentService> services = EnumSet.noneOf(DeploymentService.class);
			// The "services" key is absent when a project has no services; the other four keys are required.
			JSONArray arr = item.has("services") ? item.getJSONArray("services") : new JSONArray();
			for (int i = 0; i < arr.length(); i++) services.add(DeploymentService.fromString(arr.getString(i)));
			result.add(builder()
					.setName(item.getString("name"))
					.setNamespace(item.getString("namespace"))
					.setWorkspace(item.getString("workspace"))
					.setIdentifier(item.getString("identifier"))
					.setServices(services)
					.build());
		}
		return result;
	}

	public static JSONArray toJSONArray(List<RuntimeProject> projects) {
		JSONArray result = new JSONArray();
		for (RuntimeProject project : projects) {
			JSONObject item = new JSONObject();
			result.put(item);
			item.put("name", project.name);
			item.put("identifier", project.identifier);
			item.put("namespace", project.namespace);
			item.put("workspace", project.workspace);
			// The "services" key is written only through append, so a project whose set is empty
			// gets no key, which is the case fromJSONArray reads back as an empty set.
			for (DeploymentService service : project.services) {
				item.append("services", service.toString());
			}
		}
		return result;
	}

}
