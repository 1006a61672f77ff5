/*
 * Serves one Intelligent Advisor Hub connection (a stored DataService) over REST for GET, DELETE
 * and PATCH. The static descriptor declares the JSON shape, with three nested containers
 * (metadata, serviceCloud, webService), and the static block sets which fields each HTTP method
 * requires or allows. An instance wraps one DataService: getPropertyValue builds each response
 * field from it and hideProperty drops the containers that do not match its type. DELETE passes
 * the stored id to the data service layer; PATCH hands parsing and updating to ConnectionsV12_2_13
 * helpers, re-reads the connection by name and runs dispatchGet to emit it. Both write-paths
 * attach an audit to the request before doing any work.
 */
package com.oracle.determinations.hub.web.rest;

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
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance is bound to one DataService, whose name becomes the resource's URI name; the
 * static descriptor and property handles are shared by every instance.
 */
public final class ConnectionV12_2_13 extends SingularResource {

    private static final Logger log = LogManager.getLogger(ConnectionV12_2_13.class);

    static final String CONNECTION = "connection";

    /**
     * Only GET, DELETE and PATCH are listed as supported methods here; the constant "connection"
     * is passed for both the first two descriptor arguments.
     */
    static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(CONNECTION,
            CONNECTION, "An Intelligent Advisor Hub connection", "serviceName",
            EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.DELETE,
                    RESTRequest.Method.PATCH));

    static final String STR_SERVICE_NAME = "serviceName";
    static final String STR_SERVICE_TYPE = "serviceType";
    static final String STR_LAST_UPDATED = "lastUpdated";
    static final String STR_COLLECTIONS = "collections";
    static final String STR_METADATA = "metadata";
    static final String STR_STATIC_METADATA = "staticMetadata";
    static final String STR_METADATA_SCHEMA_VERSION = "schemaVersion";
    static final String STR_SERVICE_CLOUD = "serviceCloud";
    static final String STR_RN_URL = "url";
    static final String STR_RN_USE_CUSTOM_ROOT_CERTIFICATES_FLAG = "useCustomRootCertificatesFlag";
    static final String STR_RN_CLIENT_CERTIFICATE_NAME = "clientCertificateName";
    static final String STR_RN_SERVICE_USER = "username";
    static final String STR_RN_SERVICE_PASSWORD = "password";
    static final String STR_CX_SITE_NAME = "cxSiteName";
    static final String STR_SHARED_SECRET = "sharedSecret";
    static final String STR_RN_SHARED_SECRET = "rnSharedSecret";
    static final String STR_WEBSERVICE = "webService";
    /**
     * Nested keys such as "url", "username" and "password" repeat between the serviceCloud and
     * webService containers; they never clash because getPropertyValue switches only on top-level
     * names and writes nested keys into separate ObjectValue instances.
     */
    static final String STR_WS_URL = "url";
    static final String STR_WS_USE_CUSTOM_ROOT_CERTIFICATES_FLAG = "useCustomRootCertificatesFlag";
    static final String STR_WS_CLIENT_CERTIFICATE_NAME = "clientCertificateName";
    static final String STR_WS_SERVICE_USER = "username";
    static final String STR_WS_SERVICE_PASSWORD = "password";
    static final String STR_WS_SCHEMA_VERSION = "schemaVersion";
    static final String STR_USE_WSS = "useWSS";
    static final String STR_USE_WSS_TIMESTAMP_FLAG = "useWSSTimestampFlag";
    static final String STR_BEARER_TOKEN_NAME = "bearerTokenName";
    static final String STR_SOAP_ACTION_PATTERN = "soapActionPattern";


    static final Property SERVICE_NAME = DESCRIPTOR.addBasicProperty(STR_SERVICE_NAME,
            Property.Type.STRING, "The service name.", Property.PropertyAttribute.Required);

    /**
     * Restricted to the three listed strings; on output the value comes from
     * DataServiceType.toJSONString(), or null when the stored type is null.
     */
    static final Property SERVICE_TYPE = DESCRIPTOR.addBasicProperty(STR_SERVICE_TYPE,
            Property.Type.STRING, "The type of service.", Property.PropertyAttribute.Required,
            Arrays.asList("ServiceCloud", "WebService", "MetadataOnly"));

    /**
     * Read-only; getPropertyValue formats the stored last-updated date as ISO GMT text.
     */
    static final Property LAST_UPDATED = DESCRIPTOR.addBasicProperty(STR_LAST_UPDATED,
            Property.Type.DATETIME, "The date and time this service was last updated.",
            Property.PropertyAttribute.ReadOnly);

    static final BasicArrayProperty COLLECTIONS_OBJECT_ARRAY = DESCRIPTOR.addBasicArrayProperty(STR_COLLECTIONS,
            Property.Type.STRING, "A list of one or more collections of which this connection is a member.");

    /**
     * Nullable container; hideProperty suppresses it unless the connection is metadata-only and
     * has non-null metadata.
     */
    static final ObjectProperty METADATA_OBJ =
            DESCRIPTOR.addObjectProperty(STR_METADATA, "Container for MetadataOnly-specific connections.",
                    Property.PropertyAttribute.Nullable);
    static final Property STATIC_METADATA = METADATA_OBJ.addBasicProperty(STR_STATIC_METADATA,
            Property.Type.STRING, "The static data for the metadata-only connection.",
            Property.PropertyAttribute.Required);
    /**
     * Read-only, so it is only ever produced by the server: getPropertyValue adds it only when
     * ds.getVersion() is non-null.
     */
    static final Property METADATA_SCHEMA_VERSION = METADATA_OBJ.addBasicProperty(STR_METADATA_SCHEMA_VERSION,
            Property.Type.STRING, "The parsed version of the schema. Valid values are 12.0, 12.1, 12.2, 12.2.1, 12.2.2," +
                    " 12.2.5, and 12.2.9.", Property.PropertyAttribute.ReadOnly);

    static final ObjectProperty SERVICE_CLOUD_OBJ = DESCRIPTOR.addObjectProperty(STR_SERVICE_CLOUD, "Container for " +
            "ServiceCloud-specific connections.", Property.PropertyAttribute.Nullable);

    /**
     * Required when creating with PUT or POST; the static block later makes it optional for PATCH
     * so a partial update can omit it.
     */
    static final Property RN_URL = SERVICE_CLOUD_OBJ.addBasicProperty(STR_RN_URL, Property.Type.STRING, "The URL of the" +
            " target connection.", Property.PropertyAttribute.Required);

    /**
     * Boolean with a null attribute and a trailing false argument; getPropertyValue always writes
     * ds.useTrustStore() here for ServiceCloud connections.
     */
    static final Property RN_USE_CUSTOM_ROOT_CERTIFICATES_FLAG = SERVICE_CLOUD_OBJ.addBasicProperty(STR_RN_USE_CUSTOM_ROOT_CERTIFICATES_FLAG, Property.Type.BOOLEAN,
            "Indicate whether the service cloud connection should use the custom root certificate store.", null, false);

    static final Property RN_CLIENT_CERTIFICATE_NAME = SERVICE_CLOUD_OBJ.addBasicProperty(STR_RN_CLIENT_CERTIFICATE_NAME,
            Property.Type.STRING, "The name of the client certificate to present.", Property.PropertyAttribute.Nullable);

    /**
     * Required on PUT/POST and optional on PATCH; on output it is always written for ServiceCloud
     * connections, even when the stored user is null.
     */
    static final Property RN_SERVICE_USER = SERVICE_CLOUD_OBJ.addBasicProperty(STR_RN_SERVICE_USER,
            Property.Type.STRING, "The connection username.");
    // write-only, never included in the response
    static final Property RN_SERVICE_PASSWORD = SERVICE_CLOUD_OBJ.addBasicProperty(STR_RN_SERVICE_PASSWORD,
            Property.Type.STRING,
            "The connection password. Write-only property.");
    /**
     * Required on PUT/POST and optional on PATCH; despite its description, getPropertyValue does
     * put it in the serviceCloud output whenever the stored site name is non-null.
     */
    static final Property CX_SITE_NAME = SERVICE_CLOUD_OBJ.addBasicProperty(STR_CX_SITE_NAME, Property.Type.STRING,
            "Internal. Write-only property.");
    /**
     * Optional on PUT, POST and PATCH; getPropertyValue never reads this or the rnSharedSecret
     * value back out.
     */
    static final Property SHARED_SECRET = SERVICE_CLOUD_OBJ.addBasicProperty(STR_SHARED_SECRET, Property.Type.STRING,
            "Internal. Write-only property.", Property.PropertyAttribute.Nullable);
    static final Property RN_SHARED_SECRET = SERVICE_CLOUD_OBJ.addBasicProperty(STR_RN_SHARED_SECRET, Property.Type.STRING,
            "Internal. Write-only property.", Property.PropertyAttribute.Nullable);

    /**
     * Nullable container; hideProperty suppresses it for any connection type other than
     * WEB_SERVICE.
     */
    static final ObjectProperty WEBSERVICE_OBJ = DESCRIPTOR.addObjectProperty(STR_WEBSERVICE, "Container for " +
            "WebService-specific connections.", Property.PropertyAttribute.Nullable);

    static final Property WS_URL = WEBSERVICE_OBJ.addBasicProperty(STR_WS_URL, Property.Type.STRING,
            "The URL of the target connection.", Property.PropertyAttribute.Required);

    static final Property WS_USE_CUSTOM_ROOT_CERTIFICATES_FLAG = WEBSERVICE_OBJ.addBasicProperty(
            STR_WS_USE_CUSTOM_ROOT_CERTIFICATES_FLAG,
            Property.Type.BOOLEAN,
            "Indicate whether the web service connection should use the custom root certificate store.", null,
            false);

    static final Property WS_CLIENT_CERTIFICATE_NAME = WEBSERVICE_OBJ.addBasicProperty(
            STR_WS_CLIENT_CERTIFICATE_NAME,
            Property.Type.STRING, "The name of the client certificate to present.", Property.PropertyAttribute.Nullable);


    /**
     * On output the user is written only when the WSS use type is not NONE and the stored user is
     * non-null.
     */
    static final Property WS_SERVICE_USER = WEBSERVICE_OBJ.addBasicProperty(STR_WS_SERVICE_USER,
            Property.Type.STRING, "The connection username. Required if the useWSS property is MetadataOnly or All.", Property.PropertyAttribute.Nullable);
    // write-only, never included in the response
    static final Property WS_SERVICE_PASSWORD = WEBSERVICE_OBJ.addBasicProperty(STR_WS_SERVICE_PASSWORD,
            Property.Type.STRING,
            "The connection password. Write-only property. Required if the useWSS property is MetadataOnly or All.");
    /**
     * Required on PUT/POST, optional on PATCH; getPropertyValue renders the stored version with
     * String.valueOf.
     */
    static final Property WS_SCHEMA_VERSION = WEBSERVICE_OBJ.addBasicProperty(STR_WS_SCHEMA_VERSION,
            Property.Type.STRING, "The version of the schema for the connection. Valid values are: 12.0, 12.1," +
                    " 12.2, 12.2.1, 12.2.2, 12.2.5, 12.2.9, and 12.2.13.", Property.PropertyAttribute.Required);

    /**
     * Limited to "None", "All" and "MetadataOnly", with "All" as the trailing argument; output
     * uses String.valueOf of the stored WSSecurityUseType.
     */
    static final Property USE_WSS =
            WEBSERVICE_OBJ.addBasicProperty(STR_USE_WSS, Property.Type.STRING,
                    "The Web Service Security level.", Property.PropertyAttribute.Optional,
                    Arrays.asList("None", "All", "MetadataOnly"), "All");

    /**
     * Written to the output together with the service user, and only when the WSS use type is not
     * NONE.
     */
    static final Property USE_WSS_TIMESTAMP_FLAG = WEBSERVICE_OBJ.addBasicProperty(STR_USE_WSS_TIMESTAMP_FLAG,
            Property.Type.BOOLEAN, "True to send the WSSecurity timestamp parameter with a 5 minute expiry. False to not " +
                    "send the WSSecurity timestamp parameter.", null, false);

    /**
     * Emitted only when the stored bearer token parameter is non-null.
     */
    static final Property BEARER_TOKEN_NAME = WEBSERVICE_OBJ.addBasicProperty(STR_BEARER_TOKEN_NAME,
            Property.Type.STRING, "Provide OAUTH bearer token in HTTP header on Load, Save, GetCheckpoint, SetCheckpoint and ExecuteQuery actions.",
            Property.PropertyAttribute.Nullable);

    /**
     * Emitted only when the stored pattern is non-null and has at least one character, so an empty
     * pattern is left out.
     */
    static final Property SOAP_ACTION_PATTERN = WEBSERVICE_OBJ.addBasicProperty(STR_SOAP_ACTION_PATTERN,
            Property.Type.STRING, "Parameterize the SOAPAction HTTP header for non-standard SOAP services.",
            Property.PropertyAttribute.Nullable);

    /**
     * Looked up once per instance from ServiceLocator; dispatchPatch fetches its own local
     * reference rather than using this field.
     */
    private DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
    /**
     * Not final because dispatchPatch replaces it with a fresh read after updating, so the GET it
     * runs afterwards sees the new values.
     */
    private DataService ds;

    static {
        // The create rules for PUT and POST come first and the PATCH relaxations near the end;
        // serviceName receives no PATCH rule in this block.
        DESCRIPTOR.setRequiredProperty(SERVICE_NAME, RESTRequest.Method.PUT, RESTRequest.Method.POST);
        DESCRIPTOR.setRequiredProperty(SERVICE_TYPE, RESTRequest.Method.PUT, RESTRequest.Method.POST);
        DESCRIPTOR.setRequiredProperty(COLLECTIONS_OBJECT_ARRAY, RESTRequest.Method.PUT, RESTRequest.Method.POST);

        // object properties
        DESCRIPTOR.setOptionalProperty(METADATA_OBJ, RESTRequest.Method.PUT, RESTRequest.Method.PATCH,
                RESTRequest.Method.POST);
        DESCRIPTOR.setOptionalProperty(SERVICE_CLOUD_OBJ, RESTRequest.Method.PUT, RESTRequest.Method.PATCH,
                RESTRequest.Method.POST);
        // All three containers are optional for PUT, PATCH and POST, but staticMetadata inside
        // metadata is required for all three, so a PATCH that sends a metadata object must resend
        // the static data.
        DESCRIPTOR.setOptionalProperty(WEBSERVICE_OBJ, RESTRequest.Method.PUT, RESTRequest.Method.PATCH,
                RESTRequest.Method.POST);

        //create
        METADATA_OBJ.setRequiredProperty(STATIC_METADATA,
                RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST);

        //create
        SERVICE_CLOUD_OBJ.setRequiredProperty(RN_URL,
                RESTRequest.Method.PUT, RESTRequest.Method.POST);
        // Create-time requirement only; the PATCH case is made optional further down.
        SERVICE_CLOUD_OBJ.setRequiredProperty(RN_SERVICE_USER, RESTRequest.Method.PUT, RESTRequest.Method.POST);
        // Password is optional on every write method, so create can succeed without one.
        SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SERVICE_PASSWORD, RESTRequest.Method.PATCH, RESTRequest.Method.PUT,
                RESTRequest.Method.POST);
        SERVICE_CLOUD_OBJ.setOptionalProperty(RN_USE_CUSTOM_ROOT_CERTIFICATES_FLAG, RESTRequest.Method.PATCH, RESTRequest.Method.PUT,
                RESTRequest.Method.POST);
        SERVICE_CLOUD_OBJ.setOptionalProperty(RN_CLIENT_CERTIFICATE_NAME, RESTRequest.Method.PATCH, RESTRequest.Method.PUT,
                RESTRequest.Method.POST);
        // Create-time requirement only; relaxed for PATCH below.
        SERVICE_CLOUD_OBJ.setRequiredProperty(CX_SITE_NAME,
                RESTRequest.Method.PUT, RESTRequest.Method.POST);
        // The two shared-secret fields are optional on PUT, POST and PATCH alike.
        SERVICE_CLOUD_OBJ.setOptionalProperty(SHARED_SECRET,
                RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH);
        SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SHARED_SECRET,
                RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH);

        //create
        WEBSERVICE_OBJ.setRequiredProperty(WS_URL,
                RESTRequest.Method.PUT, RESTRequest.Method.POST);
        // URL and schema version are required to create a web service connection and are relaxed
        // for PATCH further down.
        WEBSERVICE_OBJ.setRequiredProperty(WS_SCHEMA_VERSION,
                RESTRequest.Method.PUT, RESTRequest.Method.POST);
        // WSS level, user, password, certificate flag and name, timestamp flag, bearer token and
        // SOAP action pattern are all optional on every write method.
        WEBSERVICE_OBJ.setOptionalProperty(USE_WSS, RESTRequest.Method.PUT, RESTRequest.Method.POST,
                RESTRequest.Method.PATCH);
        WEBSERVICE_OBJ.setOptionalProperty(WS_SERVICE_USER, RESTRequest.Method.PUT, RESTRequest.Method.POST,
                RESTRequest.Method.PATCH);
        WEBSERVICE_OBJ.setOptionalProperty(WS_SERVICE_PASSWORD, RESTRequest.Method.PATCH, RESTRequest.Method.PUT,
                RESTRequest.Method.POST);
        WEBSERVICE_OBJ.setOptionalProperty(WS_USE_CUSTOM_ROOT_CERTIFICATES_FLAG, RESTRequest.Method.PATCH, RESTRequest.Method.PUT,
                RESTRequest.Method.POST);
        WEBSERVICE_OBJ.setOptionalProperty(WS_CLIENT_CERTIFICATE_NAME, RESTRequest.Method.PATCH, RESTRequest.Method.PUT,
                RESTRequest.Method.POST);
        WEBSERVICE_OBJ.setOptionalProperty(USE_WSS_TIMESTAMP_FLAG, RESTRequest.Method.PUT, RESTRequest.Method.POST,
                RESTRequest.Method.PATCH);
        WEBSERVICE_OBJ.setOptionalProperty(BEARER_TOKEN_NAME, RESTRequest.Method.PUT, RESTRequest.Method.POST,
                RESTRequest.Method.PATCH);
        WEBSERVICE_OBJ.setOptionalProperty(SOAP_ACTION_PATTERN, RESTRequest.Method.PUT, RESTRequest.Method.POST,
                RESTRequest.Method.PATCH);

        //update
        DESCRIPTOR.setOptionalProperty(SERVICE_TYPE, RESTRequest.Method.PATCH);
        // Collections are required on PUT/POST but optional on PATCH, so an update need not
        // restate membership.
        DESCRIPTOR.setOptionalProperty(COLLECTIONS_OBJECT_ARRAY, RESTRequest.Method.PATCH);

        // Relaxes the ServiceCloud create requirements (url, username, cxSiteName) for partial
        // updates.
        SERVICE_CLOUD_OBJ.setOptionalProperty(RN_URL, RESTRequest.Method.PATCH);
        SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SERVICE_USER, RESTRequest.Method.PATCH);
        SERVICE_CLOUD_OBJ.setOptionalProperty(CX_SITE_NAME, RESTRequest.Method.PATCH);

        WEBSERVICE_OBJ.setOptionalProperty(WS_URL, RESTRequest.Method.PATCH);
        // Same relaxation for the web service url and schemaVersion.
        WEBSERVICE_OBJ.setOptionalProperty(WS_SCHEMA_VERSION, RESTRequest.Method.PATCH);

        // response property
        DESCRIPTOR.addResourceProperty("status", ConnectionTestV12_2_13.DESCRIPTOR,
                Property.PropertyAttribute.ReadOnly);
    }

    /**
     * ds must be non-null, since its name is read for the superclass call before the field is
     * assigned.
     */
    public ConnectionV12_2_13(Resource parent, DataService ds) {
        super(ds.getName(), parent);
        this.ds = ds;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Only the "status" name yields a sub-resource; the method is checked against
     * ConnectionTestV12_2_13's descriptor first, e.g. an unsupported method on connection X gives
     * "The 'status' sub-resource of 'X' does not support the <method> method." Any other name
     * returns null.
     */
    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // "status" sub-resource
        if ("status".equals(subResourceName)) {
            if (!ConnectionTestV12_2_13.DESCRIPTOR.supportsMethod(request.getMethod())) {
                String error = "The '" + subResourceName + "' sub-resource of '" +
                        getUriName() + "' does not support the " + request.getMethod() + " method.";
                log.error(error);
                throw new RESTBadRequestException(error);
            }
            return new ConnectionTestV12_2_13(subResourceName, this, ds);
        }
        return null;
    }

    /**
     * Maps each top-level property name to a value from ds; nested containers are built as
     * ObjectValue maps, and a name without a case raises an internal server error.
     */
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        switch (property.getName()) {
            case STR_SERVICE_NAME:
                return ds.getName();

            case STR_SERVICE_TYPE:
                DataServiceType dst = ds.getType();
                return dst == null ? null : dst.toJSONString();

            case STR_LAST_UPDATED:
                // A formatter IllegalArgumentException is turned into an internal server error;
                // the message appends ds.getStatus().
                try {
                    return DateTimeFormatter.formatISOGMT(ds.getLastUpdated());
                } catch (IllegalArgumentException ex) {
                    throw new RESTInternalServerException("Illegal date-time format " + ds.getStatus());
                }

            case STR_COLLECTIONS: {
                return ds.getCollectionNames();
            }

            // Built without a type check; hideProperty is what keeps this container out for
            // non-metadata connections.
            case STR_METADATA: {
                ObjectValue metadataObj = new ObjectValue();
                metadataObj.addValue(STR_STATIC_METADATA, ds.getMetadata());

                if (ds.getVersion() != null) {
                    metadataObj.addValue(STR_METADATA_SCHEMA_VERSION, String.valueOf(ds.getVersion()));
                }

                return metadataObj;

            }

            case STR_SERVICE_CLOUD: {
                // Non-ServiceCloud connections get null, matching hideProperty's rule for this
                // container.
                if (ds.getType() != DataServiceType.RIGHT_NOW) {
                    return null;
                }

                ObjectValue serviceCloudObj = new ObjectValue();
                serviceCloudObj.addValue(STR_RN_URL, ds.getUrl());
                serviceCloudObj.addValue(STR_RN_USE_CUSTOM_ROOT_CERTIFICATES_FLAG, ds.useTrustStore());

                // The client certificate name is the stored SSL private key name and is added only
                // when non-null.
                if (ds.getSSLPrivateKeyName() != null) {
                    serviceCloudObj.addValue(STR_RN_CLIENT_CERTIFICATE_NAME, ds.getSSLPrivateKeyName());
                }

                serviceCloudObj.addValue(STR_RN_SERVICE_USER, ds.getServiceUser());
                if (ds.getCxSiteName() != null) {
                    serviceCloudObj.addValue(STR_CX_SITE_NAME, ds.getCxSiteName());
                }
                return serviceCloudObj;
            }

            case STR_WEBSERVICE: {
                // Same type guard as for serviceCloud, but for WEB_SERVICE.
                if (ds.getType() != DataServiceType.WEB_SERVICE) {
                    return null;
                }
                ObjectValue webServiceObj = new ObjectValue();
                webServiceObj.addValue(STR_WS_URL, ds.getUrl());
                webServiceObj.addValue(STR_WS_USE_CUSTOM_ROOT_CERTIFICATES_FLAG, ds.useTrustStore());

                if (ds.getSSLPrivateKeyName() != null) {
                    webServiceObj.addValue(STR_WS_CLIENT_CERTIFICATE_NAME, ds.getSSLPrivateKeyName());
                }

                webServiceObj.addValue(STR_WS_SCHEMA_VERSION, String.valueOf(ds.getVersion()));
                webServiceObj.addValue(STR_USE_WSS, String.valueOf(ds.getWssUseType()));

                // Example: with WSS use type NONE, neither username nor useWSSTimestampFlag
                // appears, while useWSS itself still does.
                if (ds.getWssUseType() != WSSecurityUseType.NONE) {
                    if (ds.getServiceUser() != null) {
                        webServiceObj.addValue(STR_WS_SERVICE_USER, ds.getServiceUser());
                    }

                    webServiceObj.addValue(STR_USE_WSS_TIMESTAMP_FLAG, ds.isUseWSSTimestamp());
                }

                if (ds.getBearerTokenParam() != null) {
                    webServiceObj.addValue(STR_BEARER_TOKEN_NAME, ds.getBearerTokenParam());
                }

                // only emitted when the pattern is non-empty
                if (ds.getSOAPActionPattern() != null && ds.getSOAPActionPattern().length() > 0) {
                    webServiceObj.addValue(STR_SOAP_ACTION_PATTERN, ds.getSOAPActionPattern());
                }

                return webServiceObj;
            }

            default:
                throw new RESTInternalServerException(property.getName() + " isn't coded for!");

        }
    }

    /**
     * Hides metadata unless the type is METADATA_ONLY_SERVICE with non-null metadata, and each
     * type-specific container when the type differs; every other property stays visible. For a web
     * service connection, metadata and serviceCloud are hidden.
     */
    @Override
    protected boolean hideProperty(Property property) {
        // hide based on connection type
        switch (property.getName()) {
            case STR_METADATA:
                return (ds.getType() != DataServiceType.METADATA_ONLY_SERVICE)
                        || (ds.getMetadata() == null);
            case STR_SERVICE_CLOUD:
                return ds.getType() != DataServiceType.RIGHT_NOW;
            case STR_WEBSERVICE:
                return ds.getType() != DataServiceType.WEB_SERVICE;
            default:
                return false;
        }

    }

    @Override
    protected Date getLastModifiedDate(RESTRequest request) {
        // Returns null when no DataService is held, otherwise its last-updated date.
        return (ds == null ? null : ds.getLastUpdated());
    }

    /**
     * Attaches the audit to the request first, then gets the permission context, records
     * authentication and object id, deletes by id and marks success; the response code is set only
     * after the delete returns.
     */
    @Override
    protected void dispatchDelete(RESTRequest request) {
        Audit audit = new Audit(String.format("Deleted connection '%s'", ds.getName()),
                String.format("Cannot delete connection '%s'", ds.getName()),
                AuditObjectType.CONNECTION, AuditOperation.DELETE);

        request.setAudit(audit);

        log.debug("DELETE called for ConnectionsV12_2_13");

        try {
            // get the permission context.
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

            audit.setAuthentication(ctx);
            audit.setObjectID(ds.getId());

            dataServiceService.deleteService(ds.getId(), ctx);

            audit.setSuccess();

        } catch (HubPermissionException e) {
            // Permission failures mark the audit failed before converting to a REST exception;
            // HubRuntimeException is converted without touching the audit.
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (HubRuntimeException e) {
            throw request.getRESTException(e);
        }

        request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
    }

    @Override
    protected void dispatchPatch(RESTRequest request) {
        // An Audits list is attached to the request so both the update entry and the later read
        // entry are reported together.
        Audits audits = new Audits();
        request.setAudit(audits);

        Audit audit = audits.add(new Audit(String.format("Updated connection '%s'", ds.getName()),
                String.format("Cannot update connection '%s'", ds.getName()),
                AuditObjectType.CONNECTION, AuditOperation.UPDATE));

        audit.setObjectID(ds.getId());

        // Filled by getDataServiceFromJSON across all request objects and then copied into the
        // update audit's details.
        JSONObject aConnection = new JSONObject();

        log.debug("PATCH called for ConnectionsV12_2_13");

        try {

            // get the permission context.
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

            audit.setAuthentication(ctx);

            // collections cache
            Set<String> collectionSet = ConnectionsV12_2_13.getAllCollectionNames();
            // Local reference that shadows the instance field for the rest of this method.
            DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();

            // use the local name for the update and the re-read
            String name = ds.getName();

            // Each request object is parsed against the current name and the cached collection
            // names (the true flag is passed for this PATCH path), then applied through
            // updateConnections; the same update audit is overwritten and marked successful on
            // every pass.
            for (JSONObject patchJ : request.getRequestObjects(DESCRIPTOR)) {
                ConnectionsV12_2_13.ConnectionData connData = ConnectionsV12_2_13.getDataServiceFromJSON(patchJ, name, collectionSet, dataServiceService, true,
                        ctx, request, aConnection);

                // update the data service.
                ConnectionsV12_2_13.updateConnections(dataServiceService, connData, request, audit);

                audit.overrideDetails(aConnection);
                audit.setSuccess();
            }

            // Added after the update so that audits.current() now points at this read entry; its
            // success message is empty.
            audit = audits.add(new Audit("", String.format("Cannot read updated connection '%s'", name),
                    AuditObjectType.CONNECTION, AuditOperation.READ));

            // read the connection one more time because we need to re-emit all of it.
            try {
                // Any failure while re-reading is converted with request.getRESTException.
                ds = dataServiceService.getByName(name, ctx);
            } catch (Exception ex) {
                throw request.getRESTException(ex);
            }

            // A null result, meaning the name no longer resolves, becomes a not-found error.
            if (ds == null) {
                throw new RESTNotFoundException();
            }

            // dispatchGet emits the full updated resource but may install its own audit, so the
            // finally block always puts the Audits list back.
            try {
                dispatchGet(request);
            } finally {
                // Restore the audits, so that our sub-dispatch did not overwrite it with GET audit
                request.setAudit(audits);
            }

            // Ends here on success; the catch blocks below only run on failure.
            return;
        } catch (HubPermissionException e) {
            // Marks whichever audit was added last as failed: the update entry if permission
            // failed during update, otherwise the read entry.
            audits.current().setFail(e);
            log.error("Error updating connection", e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            // Every other exception, including the not-found error thrown above and any REST
            // exception from dispatchGet, is logged and passed through request.getRESTException
            // without marking the audit failed.
            log.error("Error updating connection", e);
            throw request.getRESTException(e);
        }
    }

}
