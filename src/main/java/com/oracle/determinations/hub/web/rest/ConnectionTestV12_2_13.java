/*
 * Answers a POST with a JSON object reporting the connection state of one data service, taken from
 * the cached status entry that the service locator's data service service gets or creates for it.
 * Static initializers fill the method override maps first, then build the resource descriptor from
 * them and add the four read-only properties it advertises. dispatchPost maps the cached entry's
 * status to an ok flag, a fixed summary string and, in some cases, a detail message.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.runtime.livecache.CachedStatus;
import com.oracle.determinations.hub.runtime.livecache.EntryStatus;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST services for the datahub REST API.
 */
public final class ConnectionTestV12_2_13 extends SingularResource
{

	private static final Logger log = LogManager.getLogger(ConnectionTestV12_2_13.class);

	static final String STATUS 		 		 = "status";
	static final String CATALOG_STATUS 		 = "connection-status";
	static final String STR_TIMESTAMP 		 = "timestamp";
	static final String STR_OK_FLAG			 = "okFlag";
	static final String STR_SUMMARY			 = "summary";
	static final String STR_DETAIL			 = "detail";

	private static final EnumMap<RESTRequest.Method, String> SUMMARY_OVERRIDES =
			new EnumMap<>(RESTRequest.Method.class);

	private static final EnumMap<RESTRequest.Method, String> DESCRIPTION_OVERRIDES =
		new EnumMap<>(RESTRequest.Method.class);

	private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
		ResponseUtils.blankResponsesMethods()
			.addResponseCode(RESTRequest.Method.POST, 200, "The connection was tested and the connection status returned.")
			.build();

	/**
	 * Static initializers run in textual order, so these maps are filled before DESCRIPTOR below
	 * is constructed from them.
	 */
	static
	{
		SUMMARY_OVERRIDES.put(RESTRequest.Method.POST,
				"Test the connection status");

		DESCRIPTION_OVERRIDES.put(RESTRequest.Method.POST,
				"This operation will perform a connection test. The request consists of an empty JSON object.");
	}

	/**
	 * Only POST is listed as a supported method for this resource.
	 */
	protected static final SingularResourceDescriptor DESCRIPTOR =
	new SingularResourceDescriptor(
			STATUS,
			CATALOG_STATUS,
			"A connection test for the given connection",
			SUMMARY_OVERRIDES,
			DESCRIPTION_OVERRIDES,
			STR_TIMESTAMP,
			EnumSet.of(RESTRequest.Method.POST),
			RESPONSE_CODES);

	static {
		// Runs after DESCRIPTOR is initialized, since this block follows it in the class body.
		DESCRIPTOR.addBasicProperty(STR_TIMESTAMP, Property.Type.DATETIME,
				"The date and time of the test.",
				Property.PropertyAttribute.ReadOnly);
		
		DESCRIPTOR.addBasicProperty(STR_OK_FLAG, Property.Type.BOOLEAN,
		"True if the connection test succeeded, otherwise false.",
		Property.PropertyAttribute.ReadOnly);

		// The five allowed values are exactly the summary strings dispatchPost writes.
		DESCRIPTOR.addBasicProperty(STR_SUMMARY, Property.Type.STRING,
				"The summary status of the connection.",
				Property.PropertyAttribute.ReadOnly,
				Arrays.asList(new String[] {
						"No service",
						"No password",
						"Access test failed",
						"Access test passed",
						"Pending"}));

		DESCRIPTOR.addBasicProperty(STR_DETAIL, Property.Type.STRING,
				"The detailed status of the connection.",
				Property.PropertyAttribute.ReadOnly);
	}
	
	final DataService dataService;


	/**
	 * Constructor - creates a <code>ConnectionTestV12_2_13</code> instance.
	 *
	 * @param instanceName the name of this resource instance
	 * @param parent the parent resource
	 * @param dataService the data service whose connection is tested
	 */
	public ConnectionTestV12_2_13(String instanceName, Resource parent, DataService dataService) {
		super(instanceName, STATUS, parent);
		// A null data service fails here with a NullPointerException when the resource is built.
		this.dataService = Objects.requireNonNull(dataService);
	}



	/**
	 * Returns null for any name; this resource is resolved to no sub-resources.
	 */
	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
		return null;
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}

	protected Object getPropertyValue(Property property, RESTRequest request) {
		return null;
	}

	/**
	 * Hides every property whatever it is; the values only appear through dispatchPost writing
	 * them itself.
	 */
	protected boolean hideProperty(Property property) {
		return true;
	}

	/**
	 * Handles all REST POST requests to this resource.
	 *
	 * @param request the REST request
	 */
	@Override
	protected void dispatchPost(RESTRequest request) {
		JSONWriter writer = request.getJSONWriter();
		// Every branch writes its keys between this object start and the endObject at the end, so
		// the response is always one object that begins with timestamp.
		writer.object();
		String timestamp = JSONUtil.getCurrentDateTime();
		writer.key(STR_TIMESTAMP).value(timestamp);
		if (dataService == null) {
			writer.key(STR_OK_FLAG).value(false);
			writer.key(STR_SUMMARY).value("No service");
		} else {
			final ServiceLocator loc = ServiceLocator.getInstance();
			final CachedStatus state =
					loc.getDataServiceService()
						._getOrCreateCachedConnectionStatus(dataService);
			// The detail message is read up front, but only the failure branch emits it.
			final EntryStatus status = state.getStatus();
			String detail = state.getDetailMessage();
			// For example, status INIT gives okFlag false and summary "Pending" with no detail
			// key, even when a detail message exists.
			switch (status) {
				case SUCCESS:
					writer.key(STR_OK_FLAG).value(true);
					writer.key(STR_SUMMARY).value("Access test passed");
					break;
				case NO_PASSWORD:
					writer.key(STR_OK_FLAG).value(false);
					writer.key(STR_SUMMARY).value("No password");
					break;
				case INIT:
					writer.key(STR_OK_FLAG).value(false);
					writer.key(STR_SUMMARY).value("Pending");
					break;
				// Any status other than SUCCESS, NO_PASSWORD or INIT counts as a failure; detail
				// is added only when non-null, so the key may be absent.
				default:
					writer.key(STR_OK_FLAG).value(false);
					writer.key(STR_SUMMARY).value("Access test failed");
					if (detail != null) {
						writer.key(STR_DETAIL).value(detail);
					}
					break;
			}
		}
		writer.endObject();
	}

}
