/*
 * Top-level REST resource for an API, addressed by the servlet path, whose children are its
 * versions. addVersion records each version both as a property in the descriptor and in an
 * insertion-ordered map keyed by its URI name. The name "latest" is an alias, resolved to the
 * configured latest version when looking up sub-resources or properties. A GET writes an "items"
 * list with one entry per version, in the order added, each linking to that version's catalog and
 * to the version itself.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;
import com.oracle.determinations.web.util.WebUtil;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;

public final class APIResource extends SingularResource {
	
	private final String apiTitle;
	private final APIResourceDescriptor descriptor;
	/**
	 * Insertion order is kept so the GET listing shows versions in the order they were added.
	 */
	private final LinkedHashMap<String, VersionResource> versions = new LinkedHashMap<String, VersionResource>();
	private String latestVersion;

	public APIResource(String servletPath, String latestVersion, String apiTitle) {
		// The assignment inside the condition strips one leading slash before both the superclass
		// and the descriptor see the path. For example, "/api" becomes "api", but "//api" becomes
		// "/api".
		super(servletPath.startsWith("/") ? (servletPath = servletPath.substring(1)) : servletPath, null);
		this.apiTitle = apiTitle;
		descriptor = new APIResourceDescriptor(servletPath);
		// This value is not checked here, since no versions exist yet; only setLatestVersion
		// checks it against the added versions.
		this.latestVersion = latestVersion;
	}
	
	public final void addVersion(VersionResource versionInstance) {
		VersionResourceDescriptor versionDescriptor = versionInstance.getResourceDescriptor();
		descriptor.addVersion(versionDescriptor);
		// Adding a second version with the same URI name replaces the first one in both the
		// descriptor and the map.
		versions.put(versionDescriptor.getUriName(), versionInstance);
	}
	
	public final void setLatestVersion(String uriVersion) {
		if (!versions.containsKey(uriVersion))
			throw new IllegalArgumentException("This API does not have that specified version.");
		this.latestVersion = uriVersion;
	}
	
	protected final String getAPITitle() {
		return apiTitle;
	}
	
	public final Collection<String> getVersions() {
		// Returns the map's live key view, in insertion order, so versions added later also appear
		// through it.
		return versions.keySet();
	}
	
	protected final String getLatestVersion() {
		return latestVersion;
	}

	@Override
	protected final APIResourceDescriptor getResourceDescriptor() {
		return descriptor;
	}

	@Override
	protected final VersionResource getSubResourceInstance(String subResourceName, RESTRequest request) {
		// An unknown name yields null. For example, with latest set to "v2", "latest" resolves to
		// versions.get("v2").
		return versions.get("latest".equals(subResourceName) ? latestVersion : subResourceName);
	}

	@Override
	protected final Property getProperty(String propertyName, RESTRequest request) {
		// The lookup goes through the descriptor's property map. If the latest version names no
		// added version, "latest" also ends in the not-found exception.
		Property version = getResourceDescriptor().getProperty(propertyName.equals("latest") ? latestVersion : propertyName);
		if (version == null) {
			throw new RESTNotFoundException(request.localize(
				new LocalizableMessage("This API does not have that specified version. Try '/{0}/latest' or specify a valid version.",
					getCanonicalName())));
		}
		return version;
	}

	@Override
	protected final Object getPropertyValue(Property property, RESTRequest request) {
		return null;  // No children objects returned as they are exposed as sub-resources.
	}

	@Override
	protected final boolean hideProperty(Property property) {
		return false;
	}

	@Override
	protected final void dispatchGet(RESTRequest request) {
		try {
			JSONWriter writer = request.getJSONWriter();
			writer.object();
			writer.key("items").array();
			for (VersionResource instance : versions.values()) {
				writer.object();
				final ResourceDescriptor desc = instance.getResourceDescriptor();
				writer.key("version").value(desc.getUriName());
				writer.key("catalog").object();
					writer.key("links").object();
						writer.key("rel").value("canonical");
						writer.key("href").value(request.getHREF(instance.getCatalog(), true));
					writer.endObject();
				writer.endObject();
				writer.key("links").object();
					writer.key("rel").value("canonical");
					// The version link is the servlet href plus the URL-path-encoded URI name of
					// the version.
					writer.key("href").value(request.getServletHREF() + "/" + WebUtil.urlPathEncode(desc.getUriName()));
				writer.endObject();
			writer.endObject();
			}
			writer.endArray();
			writer.endObject();
		} catch (Exception ex) {
			// Any failure while writing, including from the JSON writer, is converted through the
			// request and rethrown as its REST exception.
			throw request.getRESTException(ex);
		}
	}

	private static class APIResourceDescriptor extends SingularResourceDescriptor {

		public APIResourceDescriptor(String servletPathName) {
			// Only GET is allowed on this resource.
			super(servletPathName, null, null, null, EnumSet.of(RESTRequest.Method.GET));
		}
		
		public void addVersion(VersionResourceDescriptor versionDescriptor) {
			// Each version becomes a resource property named by its URI name, which is what
			// getProperty looks up.
			ResourceProperty property = new ResourceProperty(versionDescriptor.getUriName(), versionDescriptor);
			getPropertyMap().put(versionDescriptor.getUriName(), property);
		}
		
	}

}
