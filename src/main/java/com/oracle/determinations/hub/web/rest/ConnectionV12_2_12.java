/*
 * Exposes one hub connection, held as a DataService, as a REST singular resource that answers GET,
 * DELETE and PATCH, with its JSON schema built once in static descriptor fields. Reads go through
 * getPropertyValue and hideProperty, which turn DataService fields into top-level properties and
 * into the metadata, serviceCloud and webService containers; only the container that matches the
 * connection type is shown. DELETE and PATCH record audits on the request and pass the work to the
 * data service layer. PATCH parses and applies the body through the ConnectionsV12_2_12 helpers,
 * re-reads the connection by name into the shared ds field and then renders the reply with
 * dispatchGet. A "status" sub-resource is handed to ConnectionTestV12_2_12 with the same
 * DataService.
 */
package com.oracle.determinations.hub.web.rest;

import static com.oracle.determinations.web.rest.RESTRequest.Method.PATCH;
import static com.oracle.determinations.web.rest.RESTRequest.Method.POST;
import static com.oracle.determinations.web.rest.RESTRequest.Method.PUT;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.BasicArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.Property.Type;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConnectionV12_2_12 extends SingularResource {
	private static final Logger log = LogManager.getLogger(ConnectionV12_2_12.class);

	static final String CONNECTION = "connection";
	/**
	 * Schema for the resource, named "connection" and keyed by serviceName; the method set is GET,
	 * DELETE and PATCH, and every property below registers itself on this descriptor or on one of
	 * its nested object properties.
	 */
	static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
		CONNECTION,
		CONNECTION,
		"An Intelligent Advisor Hub connection",
		"serviceName",
		EnumSet.of(
			Method.GET,
			Method.DELETE,
			Method.PATCH));

	/**
	 * These keys are used both as JSON names and as the case labels in getPropertyValue and
	 * hideProperty, so a key must match its switch case. Keys such as "url", "username" and
	 * "password" repeat across containers and stay apart only because they sit in different nested
	 * objects.
	 */
	final static String STR_SERVICE_NAME = "serviceName";
	final static String STR_SERVICE_TYPE = "serviceType";
	final static String STR_LAST_UPDATED = "lastUpdated";
	final static String STR_COLLECTIONS = "collections";
	final static String STR_METADATA = "metadata";
	final static String STR_STATIC_METADATA = "staticMetadata";
	final static String STR_METADATA_SCHEMA_VERSION = "schemaVersion";
	final static String STR_SERVICE_CLOUD = "serviceCloud";
	final static String STR_RN_URL = "url";
	final static String STR_RN_USE_PRIVATE_CERTIFICATE_FLAG = "usePrivateCertificateFlag";
	final static String STR_RN_SERVICE_USER = "username";
	final static String STR_RN_SERVICE_PASSWORD = "password";
	final static String STR_CX_SITE_NAME = "cxSiteName";
	final static String STR_SHARED_SECRET = "sharedSecret";
	final static String STR_RN_SHARED_SECRET = "rnSharedSecret";
	final static String STR_WEBSERVICE = "webService";
	final static String STR_WS_URL = "url";
	final static String STR_WS_USE_PRIVATE_CERTIFICATE_FLAG = "usePrivateCertificateFlag";
	final static String STR_WS_SERVICE_USER = "username";
	final static String STR_WS_SERVICE_PASSWORD = "password";
	final static String STR_WS_SCHEMA_VERSION = "schemaVersion";
	final static String STR_USE_WSS = "useWSS";
	final static String STR_USE_WSS_TIMESTAMP_FLAG = "useWSSTimestampFlag";
	final static String STR_BEARER_TOKEN_NAME = "bearerTokenName";
	final static String STR_SOAP_ACTION_PATTERN = "soapActionPattern";

	/**
	 * The connection name also serves as this resource's URI name through the constructor, so it
	 * is not expected to change on PATCH.
	 */
	static final Property SERVICE_NAME = DESCRIPTOR.addBasicProperty(
		STR_SERVICE_NAME,
		Type.STRING,
		"The service name",
		PropertyAttribute.Required);

	static final Property SERVICE_TYPE = DESCRIPTOR.addBasicProperty(
		STR_SERVICE_TYPE,
		Type.STRING,
		"The service type; one of \"ServiceCloud\", \"WebService\", or \"MetadataOnly\".",
		PropertyAttribute.Required);

	static final Property LAST_UPDATED = DESCRIPTOR.addBasicProperty(
		STR_LAST_UPDATED,
		Type.DATETIME,
		"The date and time this service was last updated. Read-only property.",
		PropertyAttribute.ReadOnly);

	/**
	 * A string array that is required for PUT and POST and optional for PATCH, as set in the
	 * static block; reads fill it from ds.getCollectionNames().
	 */
	static final BasicArrayProperty COLLECTIONS_OBJECT_ARRAY = DESCRIPTOR.addBasicArrayProperty(
		STR_COLLECTIONS,
		Type.STRING,
		"A list of one or more collections of which this connection is a member.");

	/**
	 * The nested properties declared after each container are registered on that container, not on
	 * DESCRIPTOR, so they appear only inside its JSON object.
	 */
	static final ObjectProperty METADATA_OBJ = DESCRIPTOR.addObjectProperty(
		STR_METADATA,
		"Container for MetadataOnly-specific connections.",
		PropertyAttribute.Nullable);

	static final Property STATIC_METADATA = METADATA_OBJ.addBasicProperty(
		STR_STATIC_METADATA,
		Type.STRING,
		"The static data for the metadata-only connection.",
		PropertyAttribute.Required);

	/**
	 * Read-only and filled only when ds.getVersion() is non-null, so a client cannot set it
	 * through the metadata container.
	 */
	static final Property METADATA_SCHEMA_VERSION = METADATA_OBJ.addBasicProperty(
		STR_METADATA_SCHEMA_VERSION,
		Type.STRING,
		"The parsed version of the schema; one of \"12.0\", \"12.1\", \"12.2\", \"12.2.1\", \"12.2.2\", \"12.2.5\", or \"12.2.9\". Read-only property.",
		PropertyAttribute.ReadOnly);

	static final ObjectProperty SERVICE_CLOUD_OBJ = DESCRIPTOR.addObjectProperty(
		STR_SERVICE_CLOUD,
		"Container for ServiceCloud-specific connections.",
		PropertyAttribute.Nullable);

	static final Property RN_URL = SERVICE_CLOUD_OBJ.addBasicProperty(
		STR_RN_URL,
		Type.STRING,
		"The URL of the target connection.",
		PropertyAttribute.Required);

	static final Property RN_USE_PRIVATE_CERTIFICATE_FLAG = SERVICE_CLOUD_OBJ.addBasicProperty(
		STR_RN_USE_PRIVATE_CERTIFICATE_FLAG,
		Type.BOOLEAN,
		"Indicate whether the service cloud connection should use the custom root certificate store; default is false.");

	static final Property RN_SERVICE_USER = SERVICE_CLOUD_OBJ.addBasicProperty(
		STR_RN_SERVICE_USER,
		Type.STRING,
		"The connection username.",
		PropertyAttribute.Required);

	/**
	 * getPropertyValue never puts this into the serviceCloud object, which is what keeps it
	 * write-only; the same holds for the three internal site and secret properties below.
	 */
	static final Property RN_SERVICE_PASSWORD = SERVICE_CLOUD_OBJ.addBasicProperty(
		STR_RN_SERVICE_PASSWORD,
		Type.STRING,
		"The connection password. Write-only property.");

	static final Property CX_SITE_NAME = SERVICE_CLOUD_OBJ.addBasicProperty(
		STR_CX_SITE_NAME,
		Type.STRING,
		"Internal. Write-only property.",
		PropertyAttribute.Required);

	static final Property SHARED_SECRET = SERVICE_CLOUD_OBJ.addBasicProperty(
		STR_SHARED_SECRET,
		Type.STRING,
		"Internal. Write-only property.",
		PropertyAttribute.Nullable);

	static final Property RN_SHARED_SECRET = SERVICE_CLOUD_OBJ.addBasicProperty(
		STR_RN_SHARED_SECRET,
		Type.STRING,
		"Internal. Write-only property.",
		PropertyAttribute.Nullable);

	static final ObjectProperty WEBSERVICE_OBJ = DESCRIPTOR.addObjectProperty(
		STR_WEBSERVICE,
		"Container for WebService-specific connections.",
		PropertyAttribute.Nullable);

	/**
	 * Shares the key "url" with RN_URL; both read the same ds.getUrl() value, and the connection
	 * type decides which container is emitted.
	 */
	static final Property WS_URL = WEBSERVICE_OBJ.addBasicProperty(
		STR_WS_URL,
		Type.STRING,
		"The URL of the target connection.",
		PropertyAttribute.Required);

	static final Property WS_USE_PRIVATE_CERTIFICATE_FLAG = WEBSERVICE_OBJ.addBasicProperty(
		STR_WS_USE_PRIVATE_CERTIFICATE_FLAG,
		Type.BOOLEAN,
		"Indicate whether the web service connection should use the custom root certificate store; default is false.");

	static final Property WS_SERVICE_USER = WEBSERVICE_OBJ.addBasicProperty(
		STR_WS_SERVICE_USER,
		Type.STRING,
		"The connection username. Required if the useWSS property is \"MetadataOnly\" or \"All\".",
		PropertyAttribute.Nullable);

	static final Property WS_SERVICE_PASSWORD = WEBSERVICE_OBJ.addBasicProperty(
		STR_WS_SERVICE_PASSWORD,
		Type.STRING,
		"The connection password. Write-only property. Required if the useWSS property is \"MetadataOnly\" or \"All\".");

	/**
	 * Emitted on read as String.valueOf(ds.getVersion()); required for PUT and POST and optional
	 * for PATCH.
	 */
	static final Property WS_SCHEMA_VERSION = WEBSERVICE_OBJ.addBasicProperty(
		STR_WS_SCHEMA_VERSION,
		Type.STRING,
		"The version of the schema for the connection; one of \"12.0\", \"12.1\", \"12.2\", \"12.2.1\", \"12.2.2\", \"12.2.5\", \"12.2.9\", or \"12.2.13\".",
		PropertyAttribute.Required);

	static final Property USE_WSS = WEBSERVICE_OBJ.addBasicProperty(
		STR_USE_WSS,
		Type.STRING,
		"The Web Service Security level; one of \"None\", \"All\", or \"MetadataOnly\". Default value is \"All\".");

	static final Property USE_WSS_TIMESTAMP_FLAG = WEBSERVICE_OBJ.addBasicProperty(
		STR_USE_WSS_TIMESTAMP_FLAG,
		Type.BOOLEAN,
		"Whether to send the WSSecurity timestamp parameter with a 5 minute expiry. Default is false.");

	static final Property BEARER_TOKEN_NAME = WEBSERVICE_OBJ.addBasicProperty(
		STR_BEARER_TOKEN_NAME,
		Type.STRING,
		"Provide OAUTH bearer token in HTTP header on Load, Save, GetCheckpoint, SetCheckpoint and ExecuteQuery actions.",
		PropertyAttribute.Nullable);

	static final Property SOAP_ACTION_PATTERN = WEBSERVICE_OBJ.addBasicProperty(
		STR_SOAP_ACTION_PATTERN,
		Type.STRING,
		"Parameterize the SOAPAction HTTP header for non-standard SOAP services.",
		PropertyAttribute.Nullable);

	static {
		// Per-method rules. The core fields and the container URL, user, site and schema fields
		// are required for PUT and POST, while everything else is optional, including on PATCH.
		DESCRIPTOR.setRequiredProperty(SERVICE_NAME, new Method[]{PUT, POST});
		DESCRIPTOR.setRequiredProperty(SERVICE_TYPE, new Method[]{PUT, POST});
		DESCRIPTOR.setRequiredProperty(COLLECTIONS_OBJECT_ARRAY, new Method[]{PUT, POST});
		DESCRIPTOR.setOptionalProperty(METADATA_OBJ, new Method[]{PUT, PATCH, POST});
		DESCRIPTOR.setOptionalProperty(SERVICE_CLOUD_OBJ, new Method[]{PUT, PATCH, POST});
		DESCRIPTOR.setOptionalProperty(WEBSERVICE_OBJ, new Method[]{PUT, PATCH, POST});
		// staticMetadata stays required for PATCH too, so a PATCH that sends a metadata container
		// must include it.
		METADATA_OBJ.setRequiredProperty(STATIC_METADATA, new Method[]{PUT, PATCH, POST});
		SERVICE_CLOUD_OBJ.setRequiredProperty(RN_URL, new Method[]{PUT, POST});
		SERVICE_CLOUD_OBJ.setRequiredProperty(RN_SERVICE_USER, new Method[]{PUT, POST});
		SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SERVICE_PASSWORD, new Method[]{PATCH, PUT, POST});
		SERVICE_CLOUD_OBJ.setOptionalProperty(RN_USE_PRIVATE_CERTIFICATE_FLAG, new Method[]{PATCH, PUT, POST});
		SERVICE_CLOUD_OBJ.setRequiredProperty(CX_SITE_NAME, new Method[]{PUT, POST});
		SERVICE_CLOUD_OBJ.setOptionalProperty(SHARED_SECRET, new Method[]{PUT, POST, PATCH});
		SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SHARED_SECRET, new Method[]{PUT, POST, PATCH});

		WEBSERVICE_OBJ.setRequiredProperty(WS_URL, new Method[]{PUT, POST});
		WEBSERVICE_OBJ.setRequiredProperty(WS_SCHEMA_VERSION, new Method[]{PUT, POST});
		WEBSERVICE_OBJ.setOptionalProperty(USE_WSS, new Method[]{PUT, POST, PATCH});
		WEBSERVICE_OBJ.setOptionalProperty(WS_SERVICE_USER, new Method[]{PUT, POST, PATCH});
		WEBSERVICE_OBJ.setOptionalProperty(WS_SERVICE_PASSWORD, new Method[]{PATCH, PUT, POST});
		WEBSERVICE_OBJ.setOptionalProperty(WS_USE_PRIVATE_CERTIFICATE_FLAG, new Method[]{PATCH, PUT, POST});
		WEBSERVICE_OBJ.setOptionalProperty(USE_WSS_TIMESTAMP_FLAG, new Method[]{PUT, POST, PATCH});
		WEBSERVICE_OBJ.setOptionalProperty(BEARER_TOKEN_NAME, new Method[]{PUT, POST, PATCH});
		WEBSERVICE_OBJ.setOptionalProperty(SOAP_ACTION_PATTERN, new Method[]{PUT, POST, PATCH});

		// These PATCH-only calls relax, for partial updates, the properties made required above
		// for PUT and POST, so a PATCH may omit the type, collections, URL, user, site name or
		// schema version. The PUT and POST rules stay as they were.
		DESCRIPTOR.setOptionalProperty(SERVICE_TYPE, new Method[]{PATCH});
		DESCRIPTOR.setOptionalProperty(COLLECTIONS_OBJECT_ARRAY, new Method[]{PATCH});
		SERVICE_CLOUD_OBJ.setOptionalProperty(RN_URL, new Method[]{PATCH});
		SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SERVICE_USER, new Method[]{PATCH});
		SERVICE_CLOUD_OBJ.setOptionalProperty(CX_SITE_NAME, new Method[]{PATCH});
		WEBSERVICE_OBJ.setOptionalProperty(WS_URL, new Method[]{PATCH});
		WEBSERVICE_OBJ.setOptionalProperty(WS_SCHEMA_VERSION, new Method[]{PATCH});

		// sub-resources
		DESCRIPTOR.addResourceProperty("status", ConnectionTestV12_2_12.DESCRIPTOR, PropertyAttribute.ReadOnly);
	}

	/**
	 * Resolved once per instance from the service locator; dispatchPatch looks up its own local
	 * copy, which shadows this field.
	 */
	private DataServiceService dataServiceService =
		ServiceLocator.getInstance().getDataServiceService();

	/**
	 * The connection being rendered. dispatchPatch replaces it with a fresh read after an update,
	 * so the GET output that follows shows stored values and not the request body.
	 */
	private DataService ds;

	/**
	 * ds must be non-null, because its name is read before the field is set and becomes this
	 * resource's URI name.
	 */
	public ConnectionV12_2_12(Resource parent, DataService ds) {
		super(ds.getName(), parent);
		this.ds = ds;
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}

	/**
	 * Resolves "/connections/{name}/status" only. The request method is checked against the test
	 * resource's descriptor first, so an unsupported method gives a logged bad-request error
	 * rather than a resource; any other name returns null.
	 */
	@Override
	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
		if ("status".equals(subResourceName)) {
			if (!ConnectionTestV12_2_12.DESCRIPTOR.supportsMethod(request.getMethod())) {
				String error = "The '" + subResourceName + "' sub-resource of '" + getUriName() + "' does not support the "
					+ request.getMethod() + " method.";
				log.error(error);
				throw new RESTBadRequestException(error);
			} else { // rp "/connections/{name}/status"
				return new ConnectionTestV12_2_12(subResourceName, this, ds);
			}
		}
		return null;
	}

	/**
	 * Maps each schema property name to a value read from ds. Containers are built whole as
	 * ObjectValue, and any name without a case gives an internal server error, so a property added
	 * to DESCRIPTOR needs a case here too.
	 */
	@Override
	protected Object getPropertyValue(Property property, RESTRequest request) {
		switch (property.getName()) {
			case STR_SERVICE_NAME: {
				return ds.getName();
			}
			case STR_SERVICE_TYPE: {
				DataServiceType dst = ds.getType();
				// A connection with no type reports null instead of failing on toJSONString.
				return dst == null ? null: dst.toJSONString();
			}
			case STR_LAST_UPDATED: {
				try {
					// An IllegalArgumentException from the formatter becomes a 500-class REST
					// error rather than escaping as a runtime exception.
					return DateTimeFormatter.formatISOGMT(ds.getLastUpdated());
				} catch (IllegalArgumentException ex) {
					throw new RESTInternalServerException("Illegal date-time format " + ds.getStatus());
				}
			}
			case STR_COLLECTIONS: {
				return ds.getCollectionNames();
			}
			// Always built here; hideProperty suppresses it unless the type is
			// METADATA_ONLY_SERVICE and metadata is non-null, so the schema version is added only
			// when a version exists.
			case STR_METADATA: {
				ObjectValue metadataObj = new ObjectValue();
				metadataObj.addValue(STR_STATIC_METADATA, ds.getMetadata());
				if (ds.getVersion() != null) {
					metadataObj.addValue(STR_METADATA_SCHEMA_VERSION, String.valueOf(ds.getVersion()));
				}
				return metadataObj;
			}
			// Only ServiceCloud-type connections (RIGHT_NOW) get this container, holding the URL,
			// certificate flag, user and, when set, the site name; the password and both shared
			// secrets are never added.
			case STR_SERVICE_CLOUD: {
				if (ds.getType() == DataServiceType.RIGHT_NOW) {
					ObjectValue serviceCloudObj = new ObjectValue();
					serviceCloudObj.addValue(STR_RN_URL, ds.getUrl());
					serviceCloudObj.addValue(STR_RN_USE_PRIVATE_CERTIFICATE_FLAG, ds.useTrustStore());
					serviceCloudObj.addValue(STR_RN_SERVICE_USER, ds.getServiceUser());
					if (ds.getCxSiteName() != null) {
						serviceCloudObj.addValue(STR_CX_SITE_NAME, ds.getCxSiteName());
					}
					return serviceCloudObj;
				} // anything other than right now.
				return null;
			}
			case STR_WEBSERVICE: {
				if (ds.getType() == DataServiceType.WEB_SERVICE) {
					ObjectValue webServiceObj = new ObjectValue();
					webServiceObj.addValue(STR_WS_URL, ds.getUrl());
					webServiceObj.addValue(STR_WS_USE_PRIVATE_CERTIFICATE_FLAG, ds.useTrustStore());
					webServiceObj.addValue(STR_WS_SCHEMA_VERSION, String.valueOf(ds.getVersion()));
					webServiceObj.addValue(STR_USE_WSS, String.valueOf(ds.getWssUseType()));
					// The username, when non-null, and the timestamp flag are emitted only when
					// WS-Security is in use. Example: a NONE connection with bearer token "tok"
					// and an empty SOAP action pattern yields url, usePrivateCertificateFlag,
					// schemaVersion, useWSS and bearerTokenName, with no username, timestamp flag
					// or soapActionPattern.
					if (ds.getWssUseType() != WSSecurityUseType.NONE) {
						if (ds.getServiceUser() != null) {
							webServiceObj.addValue(STR_WS_SERVICE_USER, ds.getServiceUser());
						}
						webServiceObj.addValue(STR_USE_WSS_TIMESTAMP_FLAG, ds.isUseWSSTimestamp());
					}
					if (ds.getBearerTokenParam() != null) {
						webServiceObj.addValue(STR_BEARER_TOKEN_NAME, ds.getBearerTokenParam());
					}
					// An empty pattern is treated like null and left out of the output.
					if (ds.getSOAPActionPattern() != null && ds.getSOAPActionPattern().length() > 0) {
						webServiceObj.addValue(STR_SOAP_ACTION_PATTERN, ds.getSOAPActionPattern());
					}
					return webServiceObj;
				} // anything other than web service.
				return null;
			}
			default:
				throw new RESTInternalServerException(property.getName() + " isn't coded for!");
		}
	}


	/**
	 * Works with getPropertyValue to show at most the one container that matches the connection
	 * type. The metadata container is also hidden when no metadata is stored, and all other
	 * properties are always shown.
	 */
	@Override
	protected boolean hideProperty(Property property) {
		switch (property.getName()) {
			case STR_METADATA:
				return ((ds.getType() != DataServiceType.METADATA_ONLY_SERVICE)
					|| ds.getMetadata() == null);
			case STR_SERVICE_CLOUD:
				return (ds.getType() != DataServiceType.RIGHT_NOW);
			case STR_WEBSERVICE:
				return ds.getType() != DataServiceType.WEB_SERVICE;
			default:
				return false;
		}
	}

	/**
	 * Gives the base class the connection's last-updated time, or null when no DataService is
	 * held.
	 */
	@Override
	protected Date getLastModifiedDate(RESTRequest request) {
		return ds == null ? null : ds.getLastUpdated();
	}

	/**
	 * The audit is created and attached before the try, so the request carries it whichever way
	 * the delete ends. A HubPermissionException marks it failed, while a HubRuntimeException is
	 * converted without being marked. The no-content response code is set only after the delete
	 * succeeds.
	 */
	@Override
	protected void dispatchDelete(RESTRequest request) {
		Audit audit = new Audit(String.format("Deleted connection '%s'", ds.getName()),
			String.format("Cannot delete connection '%s'", ds.getName()),
			AuditObjectType.CONNECTION, AuditOperation.DELETE);
		request.setAudit(audit);
		log.debug("DELETE called for ConnectionsV12_2_12");
		try {
			PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
			// Actor and object ID are recorded before deleteService runs, so a failed delete is
			// still attributed.
			audit.setAuthentication(ctx);
			audit.setObjectID(ds.getId());
			dataServiceService.deleteService(ds.getId(), ctx);
			audit.setSuccess();
		} catch (HubPermissionException e) {
			audit.setFail(e);
			throw request.getRESTException(e);
		} catch (HubRuntimeException e) {
			throw request.getRESTException(e);
		}
		request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
	}

	/**
	 * Uses an Audits list because a PATCH records two steps: the update, and then a read-back of
	 * the stored connection. aConnection is filled by getDataServiceFromJSON and then replaces the
	 * update audit's details.
	 */
	@Override
	protected void dispatchPatch(RESTRequest request) {
		Audits audits = new Audits();
		request.setAudit(audits);
		Audit audit = audits.add(new Audit(String.format("Updated connection '%s'", ds.getName()),
			String.format("Cannot update connection '%s'", ds.getName()),
			AuditObjectType.CONNECTION, AuditOperation.UPDATE));
		audit.setObjectID(ds.getId());

		JSONObject aConnection = new JSONObject();
		log.debug("PATCH called for ConnectionsV12_2_12");

		try {
			PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
			audit.setAuthentication(ctx);

			// All collection names are loaded once, before the loop, and shared by every request
			// object that is parsed.
			Set<String> collectionSet = ConnectionsV12_2_12.getAllCollectionNames();

			DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
			String name = ds.getName();
			// Each request object is parsed against DESCRIPTOR with the current name, passing true
			// to getDataServiceFromJSON, and applied in order. All objects share the one update
			// audit, which is marked successful after each apply.
			for (JSONObject patchJ : request.getRequestObjects(DESCRIPTOR)) {
				ConnectionsV12_2_12.ConnectionData connData = ConnectionsV12_2_12.getDataServiceFromJSON(patchJ, name, collectionSet, dataServiceService, true, ctx, request, aConnection);
				ConnectionsV12_2_12.updateConnections(dataServiceService, connData, request, audit);
				audit.overrideDetails(aConnection);
				audit.setSuccess();
			}

			// The read-back audit has an empty success message. From here on audits.current() is
			// this READ audit, so a later permission failure is charged to the read and not to the
			// update.
			audit = audits.add(new Audit("", String.format(
				"Cannot read updated connection '%s'", name), AuditObjectType.CONNECTION, AuditOperation.READ));
			try {
				// Re-reads by the name held before the update; a lookup error is converted, and a
				// null result becomes a not-found error.
				ds = dataServiceService.getByName(name, ctx);
			} catch (Exception ex) {
				throw request.getRESTException(ex);
			}
			if (ds == null) {
				throw new RESTNotFoundException();
			}
			try {
				// The PATCH response body is the ordinary GET rendering of the refreshed ds. The
				// finally block puts the two-entry audit list back in place however dispatchGet
				// ends.
				dispatchGet(request);
			} finally {
				request.setAudit(audits); // restore the audits after dispatchGet
			}
		} catch (HubPermissionException e) {
			audits.current().setFail(e);
			log.error("Error updating connection", e);
			throw request.getRESTException(e);
		} catch (Exception e) {
			log.error("Error updating connection", e);
			throw request.getRESTException(e);
		}
	}

}
