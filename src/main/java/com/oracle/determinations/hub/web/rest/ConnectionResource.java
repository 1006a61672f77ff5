/*
 * Exposes one stored DataService connection as a REST resource whose shape depends on the API
 * version. DESCRIPTOR_CACHE supplies a per-version descriptor that fixes which properties exist
 * and which are required or optional for PUT, POST and PATCH. On reads, getPropertyValue and
 * hideProperty fill and filter those properties from the held DataService. DELETE removes the
 * service through DataServiceService, with a separate gated path for ENGAGEMENT_CLOUD connections
 * that can also remove a topology entry and a linked API client. PATCH parses the body against the
 * same descriptor, updates through ConnectionsResource helpers, reloads the connection and replays
 * a GET, recording each step in Audit objects attached to the request.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.runtime.livecache.CachedStatus;
import com.oracle.determinations.hub.runtime.livecache.EntryStatus;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.EngagementTopologyManager;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.JsonEcLoginToken;
import com.oracle.determinations.hub.web.action.JsonListWebServiceAPIVersions;
import com.oracle.determinations.hub.web.action.validation.DataServiceValidator;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.LocalizableMessage;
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
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The resource's URI name is the connection's name. The status sub-resource is handed to
 * ConnectionTestResource, and every other property value is computed on demand from the
 * dataService field rather than stored here.
 */
public final class ConnectionResource extends SingularResource {

    private static final Logger LOGGER = LogManager.getLogger(ConnectionResource.class);

    /**
     * Keys for the integrationCloud object. url, username and password share their literal values
     * with the generic provider keys below, and each set is used only inside its own nested
     * object.
     */
    public static final String STR_INTEGRATION_CLOUD = "integrationCloud";
    public static final String STR_IC_URL = "url";
    public static final String STR_IC_SERVICE_USER = "username";
    public static final String STR_IC_SERVICE_PASSWORD = "password";

    public static final String STR_GENERIC_PROVIDER = "genericProvider";
    public static final String STR_GI_URL = "url";
    public static final String STR_GI_SERVICE_USER = "username";
    public static final String STR_GI_SERVICE_PASSWORD = "password";

    /**
     * Top-level and nested keys used in the descriptor and in request bodies. ecLoginToken and
     * ecForceDelete are read from a DELETE body by handleEngagementDeleteRequest, but
     * ecForceDelete is not declared as a descriptor property.
     */
    public static final String STR_WORKSPACES = "workspaces";
    public static final String STR_LAST_STATUS = "lastStatus";
    public static final String STR_EC_LOGIN_TOKEN = "ecLoginToken";
    public static final String STR_EC_FORCE_DELETE = "ecForceDelete";

    public static final String STR_USES_OBSOLETE_VERSION = "usesObsoleteVersion";
    public static final String STR_LINKED_API_CLIENT = "linkedApiClient";

    /**
     * Builds the property schema for one API version. The version checks run while the descriptor
     * is built. For example, a 12.2.16 client gets all six service types but the older collections
     * array and no lastStatus. A 12.2.17 or later client gets workspaces, lastStatus, the hidden
     * login token and the extra read-only flags.
     */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE =
            new CachedFactory<APIVersion, SingularResourceDescriptor>() {
                public SingularResourceDescriptor create(APIVersion apiVersion) {
                    // serviceName is the identifying property. Only GET, DELETE and PATCH are
                    // listed as supported methods, and this class implements the DELETE and PATCH
                    // dispatchers.
                    SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
                            "connection", "connection",
                            "An Intelligent Advisor Hub connection", "serviceName", EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.DELETE,
                                    RESTRequest.Method.PATCH));
                    // Basic properties
                    Property SERVICE_NAME = DESCRIPTOR.addBasicProperty("serviceName", Property.Type.STRING, "The service name.", Property.PropertyAttribute.Required);
                    //restrict the list of accepted values for the type return
                    List<String> serviceTypeList = new ArrayList<>(6);
                    // These three types are accepted by every version. The initial capacity of six
                    // leaves room for the three types added from 12.2.16.
                    serviceTypeList.add("ServiceCloud");
                    serviceTypeList.add("WebService");
                    serviceTypeList.add("MetadataOnly");
                    // The three newer types are only accepted from 12.2.16. An older client
                    // sending one of them fails the restricted-value check on serviceType.
                    if (apiVersion.isVersionOrHigher("12.2.16")) {
                        serviceTypeList.add("GenericProvider");
                        serviceTypeList.add("IntegrationCloud");
                        serviceTypeList.add("EngagementCloud");
                    }
                    Property SERVICE_TYPE = DESCRIPTOR.addBasicProperty(
                            "serviceType", Property.Type.STRING, "The type of service.", Property.PropertyAttribute.Required, serviceTypeList);
                    // Declared before the branch so that one variable can be marked required
                    // below, whether it names workspaces or, before 12.2.17, collections. The JSON
                    // key changes but the required and optional rules stay the same.
                    BasicArrayProperty WORKSPACES_OBJECT_ARRAY;
                    // Everything in this branch exists only for 12.2.17 and later: the workspaces
                    // key and the read-only lastStatus object.
                    if (apiVersion.isVersionOrHigher("12.2.17")) {
                        WORKSPACES_OBJECT_ARRAY = DESCRIPTOR.addBasicArrayProperty(STR_WORKSPACES, Property.Type.STRING, "A list of one or more workspaces of which this connection is a member.");
                        ObjectProperty LAST_STATUS = DESCRIPTOR.addObjectProperty(STR_LAST_STATUS, "The most recently known status of the connection");
                        LAST_STATUS.addBasicProperty(
                                "timestamp", Property.Type.DATETIME, "The date and time of the most recent status test.", Property.PropertyAttribute.ReadOnly);
                        LAST_STATUS.addBasicProperty(
                                "okFlag", Property.Type.BOOLEAN, "True if the connection most recent test succeeded, otherwise false.", Property.PropertyAttribute.ReadOnly);
                        // summary accepts only these five strings. getPropertyValue fills it from
                        // ConnectionTestResource.getSummaryText.
                        LAST_STATUS.addBasicProperty(
                                "summary", Property.Type.STRING, "The most recent summary status of the connection.", Property.PropertyAttribute.ReadOnly, Arrays.asList(new String[] {"No service", "No password",
                                        "Access test failed", "Access test passed", "Pending"}));
                        LAST_STATUS.addBasicProperty(
                                "detail", Property.Type.STRING, "The most recent detailed status of the connection.", Property.PropertyAttribute.ReadOnly);
                        // lastStatus may appear, optionally, in PUT, POST and PATCH bodies,
                        // although every field inside it is read-only.
                        DESCRIPTOR.setOptionalProperty(LAST_STATUS, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    } else {
                        // Before 12.2.17 the same list is exposed under the key collections.
                        // getPropertyValue answers both keys from getCollectionNames.
                        WORKSPACES_OBJECT_ARRAY = DESCRIPTOR.addBasicArrayProperty(
                                "collections", Property.Type.STRING, "A list of one or more collections of which this connection is a member.");
                    }
                    //MetadataOnly Object
                    ObjectProperty METADATA_OBJ = DESCRIPTOR.addObjectProperty("metadata", "Container for MetadataOnly-specific connections.", Property.PropertyAttribute.Nullable);
                    // staticMetadata is made required inside the metadata object for PUT, PATCH
                    // and POST alike further down. A PATCH that includes metadata must therefore
                    // resend the static data.
                    Property STATIC_METADATA = METADATA_OBJ.addBasicProperty(
                            "staticMetadata", Property.Type.STRING, "The static data for the metadata-only connection.", Property.PropertyAttribute.Required);
                    METADATA_OBJ.addBasicProperty("schemaVersion", Property.Type.STRING,
                            "The parsed version of the schema. Valid values are 12.0, 12.1, 12.2, 12.2.1, 12.2.2, 12.2.5, 12.2.9 and 12.2.13.", Property.PropertyAttribute.ReadOnly);

                    //ServiceCloud Object
                    ObjectProperty SERVICE_CLOUD_OBJ = DESCRIPTOR.addObjectProperty("serviceCloud", "Container for ServiceCloud-specific connections.", Property.PropertyAttribute.Nullable);
                    // Each service-type container is Nullable. hideProperty and getPropertyValue
                    // only expose the one matching the stored type, so a RIGHT_NOW connection
                    // returns serviceCloud and omits the others.
                    Property RN_URL = SERVICE_CLOUD_OBJ.addBasicProperty(
                            "url", Property.Type.STRING, "The URL of the target connection.", Property.PropertyAttribute.Required);
                    Property RN_USE_CUSTOM_ROOT_CERTIFICATES_FLAG = SERVICE_CLOUD_OBJ.addBasicProperty(
                            "useCustomRootCertificatesFlag", Property.Type.BOOLEAN, "Indicate whether the service cloud connection should use the custom root certificate store.", null,
                            false);
                    Property RN_CLIENT_CERTIFICATE_NAME = SERVICE_CLOUD_OBJ.addBasicProperty(
                            "clientCertificateName", Property.Type.STRING, "The name of the client certificate to present.", Property.PropertyAttribute.Nullable);
                    Property RN_SERVICE_USER = SERVICE_CLOUD_OBJ.addBasicProperty(
                            "username", Property.Type.STRING, "The connection username.");
                    Property RN_SERVICE_PASSWORD = SERVICE_CLOUD_OBJ.addBasicProperty(
                            "password", Property.Type.STRING, "The connection password. Write-only property.");
                    // These three internal values are write-only by description. cxSiteName
                    // becomes required for PUT and POST but optional for PATCH further down.
                    Property CX_SITE_NAME = SERVICE_CLOUD_OBJ.addBasicProperty("cxSiteName", Property.Type.STRING, "Internal. Write-only property.");
                    Property SHARED_SECRET = SERVICE_CLOUD_OBJ.addBasicProperty("sharedSecret", Property.Type.STRING, "Internal. Write-only property.", Property.PropertyAttribute.Nullable);
                    Property RN_SHARED_SECRET = SERVICE_CLOUD_OBJ.addBasicProperty("rnSharedSecret", Property.Type.STRING, "Internal. Write-only property.", Property.PropertyAttribute.Nullable);
                    //Connector Framework Object
                    ObjectProperty WEBSERVICE_OBJ = DESCRIPTOR.addObjectProperty("webService", "Container for Web service (Connector framework) connections.", Property.PropertyAttribute.Nullable);
                    Property WS_URL = WEBSERVICE_OBJ.addBasicProperty(
                            "url", Property.Type.STRING, "The URL of the target connection.", Property.PropertyAttribute.Required);
                    Property WS_USE_CUSTOM_ROOT_CERTIFICATES_FLAG = WEBSERVICE_OBJ.addBasicProperty(
                            "useCustomRootCertificatesFlag", Property.Type.BOOLEAN, "Indicate whether the web service connection should use the custom root certificate store.", null,
                            false);
                    Property WS_CLIENT_CERTIFICATE_NAME = WEBSERVICE_OBJ.addBasicProperty(
                            "clientCertificateName", Property.Type.STRING, "The name of the client certificate to present.", Property.PropertyAttribute.Nullable);
                    Property WS_SERVICE_USER = WEBSERVICE_OBJ.addBasicProperty(
                            "username", Property.Type.STRING, "The connection username. Required if the useWSS property is MetadataOnly or All.", Property.PropertyAttribute.Nullable);
                    Property WS_SERVICE_PASSWORD = WEBSERVICE_OBJ.addBasicProperty(
                            "password", Property.Type.STRING, "The connection password. Write-only property. Required if the useWSS property is MetadataOnly or All.");
                    Property WS_SCHEMA_VERSION = WEBSERVICE_OBJ.addBasicProperty(
                            "schemaVersion", Property.Type.STRING, "The version of the schema for the connection. Valid values are: 12.0, 12.1, 12.2, 12.2.1, 12.2.2, 12.2.5, 12.2.9, and 12.2.13.", Property.PropertyAttribute.Required);
                    // useWSS accepts None, All or MetadataOnly, with All passed as the final
                    // argument. getPropertyValue reports username and useWSSTimestampFlag only
                    // when the stored level is not NONE.
                    Property USE_WSS = WEBSERVICE_OBJ.addBasicProperty(
                            "useWSS", Property.Type.STRING, "The Web Service Security level.",
                            Property.PropertyAttribute.Optional, Arrays.asList(new String[] {"None", "All", "MetadataOnly"}), "All");
                    Property USE_WSS_TIMESTAMP_FLAG = WEBSERVICE_OBJ.addBasicProperty(
                            "useWSSTimestampFlag", Property.Type.BOOLEAN, "True to send the WSSecurity timestamp parameter with a 5 minute expiry. False to not send the WSSecurity timestamp parameter.", null,
                            false);
                    Property BEARER_TOKEN_NAME = WEBSERVICE_OBJ.addBasicProperty(
                            "bearerTokenName", Property.Type.STRING,
                            "Provide OAUTH bearer token in HTTP header on Load, Save, GetCheckpoint, SetCheckpoint and ExecuteQuery actions.", Property.PropertyAttribute.Nullable);
                    Property SOAP_ACTION_PATTERN = WEBSERVICE_OBJ.addBasicProperty(
                            "soapActionPattern", Property.Type.STRING,
                            "Parameterize the SOAPAction HTTP header for non-standard SOAP services.", Property.PropertyAttribute.Nullable);
                    // Present only from 12.2.17. ecLoginToken is hidden and accepted on PUT and
                    // POST. linkedApiClient and usesObsoleteVersion are read-only and filled from
                    // the stored service on GET.
                    if (apiVersion.isVersionOrHigher("12.2.17")) {
                        Property EC_LOGIN_TOKEN = WEBSERVICE_OBJ.addBasicProperty(STR_EC_LOGIN_TOKEN, Property.Type.STRING, Property.PropertyAttribute.HiddenOptional);
                        WEBSERVICE_OBJ.setOptionalProperty(EC_LOGIN_TOKEN, new RESTRequest.Method[]{RESTRequest.Method.PUT, RESTRequest.Method.POST});
                        WEBSERVICE_OBJ.addBasicProperty(STR_LINKED_API_CLIENT, Property.Type.STRING, "The name of the API client generated when the connection was created. Applicable to Engagement Cloud connections only.", Property.PropertyAttribute.ReadOnly);
                        WEBSERVICE_OBJ.addBasicProperty(STR_USES_OBSOLETE_VERSION, Property.Type.BOOLEAN,
                                "Indicates whether this connection uses an obsolete version.", Property.PropertyAttribute.ReadOnly);
                    }
                    // Integration Cloud
                    ObjectProperty INTEGRATION_CLOUD_OBJ = DESCRIPTOR.addObjectProperty(STR_INTEGRATION_CLOUD, "Container for Oracle Integration connections.",
                            Property.PropertyAttribute.Nullable);
                    // IC_URL and GI_URL are later made required for PATCH as well, unlike the
                    // serviceCloud and webService urls. A PATCH that includes either container
                    // must therefore repeat its url.
                    Property IC_URL = INTEGRATION_CLOUD_OBJ.addBasicProperty(STR_IC_URL, Property.Type.STRING, "The URL of the target connection.", Property.PropertyAttribute.Required);
                    Property IC_SERVICE_USER = INTEGRATION_CLOUD_OBJ.addBasicProperty(STR_IC_SERVICE_USER, Property.Type.STRING, "The connection username.");
                    Property IC_SERVICE_PASSWORD = INTEGRATION_CLOUD_OBJ.addBasicProperty(STR_IC_SERVICE_PASSWORD, Property.Type.STRING,
                            "The connection password. Write-only property.");
                    // Generic Provider
                    ObjectProperty GENERIC_PROVIDER_OBJ = DESCRIPTOR.addObjectProperty(STR_GENERIC_PROVIDER, "Container for Web service (Generic provider) connections.",
                            Property.PropertyAttribute.Nullable);
                    Property GI_URL = GENERIC_PROVIDER_OBJ.addBasicProperty(STR_GI_URL, Property.Type.STRING, "The URL of the target connection.", Property.PropertyAttribute.Required);
                    Property GI_SERVICE_USER = GENERIC_PROVIDER_OBJ.addBasicProperty(STR_GI_SERVICE_USER, Property.Type.STRING, "The connection username.");
                    Property GI_SERVICE_PASSWORD = GENERIC_PROVIDER_OBJ.addBasicProperty(STR_GI_SERVICE_PASSWORD, Property.Type.STRING,
                            "The connection password. Write-only property.");
                    // PUT, POST defaults
                    DESCRIPTOR.setRequiredProperty(SERVICE_NAME, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    DESCRIPTOR.setRequiredProperty(SERVICE_TYPE, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    DESCRIPTOR.setRequiredProperty(WORKSPACES_OBJECT_ARRAY, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});

                    // Every type container is optional for all three write methods, so a body
                    // carries only the container that matches its serviceType.
                    DESCRIPTOR.setOptionalProperty(METADATA_OBJ, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST});
                    DESCRIPTOR.setOptionalProperty(SERVICE_CLOUD_OBJ, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST});
                    DESCRIPTOR.setOptionalProperty(WEBSERVICE_OBJ, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST});
                    DESCRIPTOR.setOptionalProperty(INTEGRATION_CLOUD_OBJ, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST});
                    DESCRIPTOR.setOptionalProperty(GENERIC_PROVIDER_OBJ, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST});

                    // From 12.2.17 the metadata object also reports whether its schema version is
                    // obsolete, as a read-only value.
                    METADATA_OBJ.setRequiredProperty(STATIC_METADATA, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST});
                    if (apiVersion.isVersionOrHigher("12.2.17")) {
                        METADATA_OBJ.addBasicProperty(STR_USES_OBSOLETE_VERSION, Property.Type.BOOLEAN,
                                "Indicates whether this connection uses an obsolete version.", Property.PropertyAttribute.ReadOnly);
                    }

                    // A serviceCloud object sent with PUT or POST needs url, username and
                    // cxSiteName. password, the certificate settings and both shared secrets stay
                    // optional for every method.
                    SERVICE_CLOUD_OBJ.setRequiredProperty(RN_URL, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    SERVICE_CLOUD_OBJ.setRequiredProperty(RN_SERVICE_USER, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SERVICE_PASSWORD, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    SERVICE_CLOUD_OBJ.setOptionalProperty(RN_USE_CUSTOM_ROOT_CERTIFICATES_FLAG, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    SERVICE_CLOUD_OBJ.setOptionalProperty(RN_CLIENT_CERTIFICATE_NAME, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    SERVICE_CLOUD_OBJ.setRequiredProperty(CX_SITE_NAME, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    SERVICE_CLOUD_OBJ.setOptionalProperty(SHARED_SECRET, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SHARED_SECRET, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});

                    // A webService object needs url and schemaVersion on PUT and POST. The WSS
                    // settings, credentials, certificates, bearer token and SOAP action pattern
                    // are optional for all three methods.
                    WEBSERVICE_OBJ.setRequiredProperty(WS_URL, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    WEBSERVICE_OBJ.setRequiredProperty(WS_SCHEMA_VERSION, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    WEBSERVICE_OBJ.setOptionalProperty(USE_WSS, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    WEBSERVICE_OBJ.setOptionalProperty(WS_SERVICE_USER, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    WEBSERVICE_OBJ.setOptionalProperty(WS_SERVICE_PASSWORD,
                            new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    WEBSERVICE_OBJ.setOptionalProperty(WS_USE_CUSTOM_ROOT_CERTIFICATES_FLAG, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    WEBSERVICE_OBJ.setOptionalProperty(WS_CLIENT_CERTIFICATE_NAME, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST});
                    WEBSERVICE_OBJ.setOptionalProperty(USE_WSS_TIMESTAMP_FLAG, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    WEBSERVICE_OBJ.setOptionalProperty(BEARER_TOKEN_NAME, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    // cookieParameterName is added to the webService object only from 12.2.17, and
                    // is optional on every write method.
                    if (apiVersion.isVersionOrHigher("12.2.17")) {
                        Property COOKIE_PARAMETER_NAME = WEBSERVICE_OBJ.addBasicProperty(
                                "cookieParameterName", Property.Type.STRING,
                                "The name of the cookie to provide as a parameter in the request context on Load, Save, GetCheckpoint, SetCheckpoint and ExecuteQuery actions."
                                , Property.PropertyAttribute.Nullable);
                        WEBSERVICE_OBJ.setOptionalProperty(COOKIE_PARAMETER_NAME, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    }
                    WEBSERVICE_OBJ.setOptionalProperty(SOAP_ACTION_PATTERN, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});

                    // Unlike the serviceCloud and webService urls, this url stays required on
                    // PATCH because no later call relaxes it.
                    INTEGRATION_CLOUD_OBJ.setRequiredProperty(IC_URL, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    INTEGRATION_CLOUD_OBJ.setOptionalProperty(IC_SERVICE_USER, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    INTEGRATION_CLOUD_OBJ.setOptionalProperty(IC_SERVICE_PASSWORD, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});

                    GENERIC_PROVIDER_OBJ.setRequiredProperty(GI_URL, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    GENERIC_PROVIDER_OBJ.setOptionalProperty(GI_SERVICE_USER, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});
                    GENERIC_PROVIDER_OBJ.setOptionalProperty(GI_SERVICE_PASSWORD, new RESTRequest.Method[] {RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH});

                    // PATCH defaults
                    if (apiVersion.isVersionOrHigher("12.2.17")) {
                        // From 12.2.17, serviceName may be sent in a PATCH, so the reload in
                        // dispatchPatch looks the service up by connData.serviceName rather than
                        // the old name. Below 12.2.17 this call is skipped, and serviceName keeps
                        // only the PUT and POST rule set above.
                        DESCRIPTOR.setOptionalProperty(SERVICE_NAME, new RESTRequest.Method[] {RESTRequest.Method.PATCH});
                    }
                    // Type and workspace list become optional on PATCH, so a PATCH body may omit
                    // them.
                    DESCRIPTOR.setOptionalProperty(SERVICE_TYPE, new RESTRequest.Method[] {RESTRequest.Method.PATCH});
                    DESCRIPTOR.setOptionalProperty(WORKSPACES_OBJECT_ARRAY, new RESTRequest.Method[] {RESTRequest.Method.PATCH});

                    // url, username and cxSiteName were required for PUT and POST above. On PATCH
                    // they may be omitted.
                    SERVICE_CLOUD_OBJ.setOptionalProperty(RN_URL, new RESTRequest.Method[] {RESTRequest.Method.PATCH});
                    SERVICE_CLOUD_OBJ.setOptionalProperty(RN_SERVICE_USER, new RESTRequest.Method[] {RESTRequest.Method.PATCH});
                    SERVICE_CLOUD_OBJ.setOptionalProperty(CX_SITE_NAME, new RESTRequest.Method[] {RESTRequest.Method.PATCH});

                    // The webService url and schemaVersion may likewise be left out of a PATCH.
                    WEBSERVICE_OBJ.setOptionalProperty(WS_URL, new RESTRequest.Method[] {RESTRequest.Method.PATCH});
                    WEBSERVICE_OBJ.setOptionalProperty(WS_SCHEMA_VERSION, new RESTRequest.Method[] {RESTRequest.Method.PATCH});


                    // The status sub-resource is described here by
                    // ConnectionTestV12_2_13.DESCRIPTOR for every version. getSubResourceInstance
                    // instead checks methods against ConnectionTestResource's per-version
                    // descriptor.
                    DESCRIPTOR.addResourceProperty("status", ConnectionTestV12_2_13.DESCRIPTOR, Property.PropertyAttribute.ReadOnly);

                    return DESCRIPTOR;
                }

            };



    /**
     * Fetched from ServiceLocator when each instance is created. It is used for the cached status
     * lookup, for deletion and for the reload in dispatchPatch.
     */
    private DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
    /**
     * Not final because dispatchPatch replaces it with the freshly loaded service, so the
     * follow-up GET reads the stored values.
     */
    private DataService dataService;
    /**
     * Selects the descriptor and every version-gated output. handleEngagementDeleteRequest reads
     * the request's own version string instead of this field.
     */
    private final APIVersion apiVersion;

    /**
     * ds must be non-null, because its name is read for the superclass call before the field is
     * set.
     */
    public ConnectionResource(Resource parent, DataService ds, APIVersion apiVersion) {
        super(ds.getName(), parent);
        this.dataService = ds;
        this.apiVersion = apiVersion;
    }

    /**
     * Returns the descriptor for this resource's API version. dispatchPatch uses the same lookup
     * to parse its body.
     */
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    /**
     * Only status is a sub-resource. The request method is checked against
     * ConnectionTestResource's descriptor for this version before the resource is built, so an
     * unsupported method is logged and fails with a bad request. Any other name returns null.
     */
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        if ("status".equals(subResourceName)) {
            if (!ConnectionTestResource.DESCRIPTOR_CACHE.get(apiVersion).supportsMethod(request.getMethod())) {
                String error = ("The '" + subResourceName + "' sub-resource of '" + this.getUriName()
                    + "' does not support the " + request.getMethod() + " method.");
                LOGGER.error(error);
                throw new RESTBadRequestException(error);
            }
            return new ConnectionTestResource(subResourceName, this, dataService, this.apiVersion);
        } else {
            return null;
        }
    }

    /**
     * Maps each property name to a value read from dataService. Unknown names raise an internal
     * server error, so any property added to the descriptor needs a case here. Nested objects are
     * rebuilt on every call, and a type container returns null when the stored type does not
     * match.
     */
    protected Object getPropertyValue(Property property, RESTRequest request) {
        switch (property.getName()) {
            case "serviceName":
                return dataService.getName();
            case "serviceType": {
                // A service with no type yields null rather than a type string.
                DataServiceType dst = dataService.getType();
                return dst == null ? null : dst.toJSONString();
            }
            case "lastUpdated": {
                // Display lastUpdated as an ISO date string
                try {
                    // The last update time is written as an ISO GMT string. A formatting failure
                    // becomes an internal server error.
                    return DateTimeFormatter.formatISOGMT(dataService.getLastUpdated());
                } catch (IllegalArgumentException ex) {
                    throw new RESTInternalServerException("Illegal date-time format " + dataService.getStatus());
                }
            }
            case "collections":
            // Both keys return the same names, covering the pre-12.2.17 collections key and the
            // newer workspaces key.
            case STR_WORKSPACES: {
                return dataService.getCollectionNames();
            }
            case "metadata": {
                ObjectValue metadataObj = new ObjectValue();
                // staticMetadata is always added. schemaVersion and usesObsoleteVersion are added
                // only when a version is stored.
                metadataObj.addValue("staticMetadata", dataService.getMetadata());
                if (dataService.getVersion() != null) {
                    metadataObj.addValue("schemaVersion", String.valueOf(dataService.getVersion()));
                    metadataObj.addValue(STR_USES_OBSOLETE_VERSION, dataService.getVersion().isObsolete());
                }
                return metadataObj;
            }
            case "lastStatus": {
                // Fetch the last status result

                final CachedStatus status = dataServiceService._getCachedConnectionStatus(dataService);
                // With no cached status these defaults remain: time -1, status INIT and no detail.
                // Because -1 is not above zero, timestamp is left out, and okFlag and summary come
                // from INIT through ConnectionTestResource. A cached result time of 0 also omits
                // the timestamp.
                long lastResultTime = -1;
                EntryStatus entryStatus = EntryStatus.INIT;
                String detail = null;
                if (status != null) {
                    lastResultTime = status.getLastResultTime();
                    entryStatus = status.getStatus();
                    detail = status.getDetailMessage();
                }
                ObjectValue lastStatusObj = new ObjectValue();
                if (lastResultTime > 0) {
                    lastStatusObj.addValue("timestamp", JSONUtil.getDateTimeString(lastResultTime));
                }
                lastStatusObj.addValue("okFlag", ConnectionTestResource.getOkFlagValue(entryStatus));
                lastStatusObj.addValue("summary", ConnectionTestResource.getSummaryText(entryStatus));
                // detail is written only when ConnectionTestResource.showDetailText accepts this
                // status and message.
                if (ConnectionTestResource.showDetailText(entryStatus, detail)) {
                    lastStatusObj.addValue("detail", detail);
                }
                return lastStatusObj;
            }
            case "serviceCloud": {
                // Password values are not added to this container or to the webService,
                // integrationCloud or genericProvider containers. username and url are added
                // whatever their value, while the certificate name and cxSiteName are added only
                // when non-null.
                if (dataService.getType() == DataServiceType.RIGHT_NOW) {
                    ObjectValue serviceCloudObj = new ObjectValue();

                    serviceCloudObj.addValue("url", dataService.getUrl());
                    serviceCloudObj.addValue("useCustomRootCertificatesFlag", dataService.useTrustStore());
                    if (dataService.getSSLPrivateKeyName() != null) {
                        serviceCloudObj.addValue("clientCertificateName", dataService.getSSLPrivateKeyName());
                    }
                    serviceCloudObj.addValue("username", dataService.getServiceUser());
                    if (dataService.getCxSiteName() != null) {
                        serviceCloudObj.addValue("cxSiteName", dataService.getCxSiteName());
                    }
                    // sharedSecret is returned, in decoded form, only for 12.2.17 and later.
                    if (apiVersion.isVersionOrHigher("12.2.17")) {
                        serviceCloudObj.addValue("sharedSecret", dataService.getDecodedSharedSecret());
                    }
                    return serviceCloudObj;
                } else {
                    return null;
                }
            }
            case "webService": {
                // WEB_SERVICE and ENGAGEMENT_CLOUD share this container. Any other type yields
                // null, matching hideProperty.
                if (dataService.getType() != DataServiceType.WEB_SERVICE && dataService.getType() != DataServiceType.ENGAGEMENT_CLOUD) {
                    return null;
                } else {
                    ObjectValue webServiceObj = new ObjectValue();
                    // For ENGAGEMENT_CLOUD the stored url goes through
                    // EngagementTopologyManager.cleanHostname, the same form used as the hostname
                    // in delete and patch.
                    webServiceObj.addValue("url", dataService.getType() == DataServiceType.ENGAGEMENT_CLOUD ?
                            EngagementTopologyManager.cleanHostname(dataService.getUrl()) :
                            dataService.getUrl());
                    webServiceObj.addValue("useCustomRootCertificatesFlag", dataService.useTrustStore());
                    if (dataService.getSSLPrivateKeyName() != null) {
                        webServiceObj.addValue("clientCertificateName", dataService.getSSLPrivateKeyName());
                    }
                    webServiceObj.addValue("schemaVersion", String.valueOf(dataService.getVersion()));
                    webServiceObj.addValue("useWSS", String.valueOf(dataService.getWssUseType()));
                    // username is added only when non-null, and the timestamp flag is added at all
                    // only when the WSS level is not NONE.
                    if (dataService.getWssUseType() != WSSecurityUseType.NONE) {
                        if (dataService.getServiceUser() != null) {
                            webServiceObj.addValue("username", dataService.getServiceUser());
                        }
                        webServiceObj.addValue("useWSSTimestampFlag", dataService.isUseWSSTimestamp());
                    }
                    if (dataService.getBearerTokenParam() != null) {
                        webServiceObj.addValue("bearerTokenName", dataService.getBearerTokenParam());
                    }
                    if (dataService.getCookieParam() != null) {
                        webServiceObj.addValue("cookieParameterName", dataService.getCookieParam());
                    }

                    // Both null and empty patterns are left out.
                    if (dataService.getSOAPActionPattern() != null && dataService.getSOAPActionPattern().length() > 0) {
                        webServiceObj.addValue("soapActionPattern", dataService.getSOAPActionPattern());
                    }
                    // The linked client is looked up through UserService on every read. If the id
                    // no longer resolves to a client, the key is simply omitted.
                    if (dataService.getType() == DataServiceType.ENGAGEMENT_CLOUD && dataService.hasAssociatedApiClient()) {
                        UserService userService = ServiceLocator.getInstance().getUserService();
                        ApiClient client = userService.getApiClientById(dataService.getAssociatedApiClientId());
                        if (client != null) {
                            webServiceObj.addValue(STR_LINKED_API_CLIENT, client.getIdentifier());
                        }
                    }
                    webServiceObj.addValue(STR_USES_OBSOLETE_VERSION, dataService.getVersion().isObsolete());
                    return webServiceObj;
                }
            }
            // Integration connections expose only url and username.
            case STR_INTEGRATION_CLOUD: {
                if (dataService.getType() == DataServiceType.INTEGRATION_CLOUD) {
                    ObjectValue icObject = new ObjectValue();
                    icObject.addValue(STR_IC_URL, dataService.getUrl());
                    icObject.addValue(STR_IC_SERVICE_USER, dataService.getServiceUser());
                    return icObject;
                } else {
                    return null;
                }
            }
            // Generic provider connections likewise expose only url and username.
            case STR_GENERIC_PROVIDER: {
                if (dataService.getType() == DataServiceType.GENERIC_PROVIDER) {
                    ObjectValue giObject = new ObjectValue();
                    giObject.addValue(STR_GI_URL, dataService.getUrl());
                    giObject.addValue(STR_GI_SERVICE_USER, dataService.getServiceUser());
                    return giObject;
                } else {
                    return null;
                }
            }
            default:
                throw new RESTInternalServerException(property.getName() + " isn't coded for!");
        }
    }

    /**
     * Hides every type container except the one matching the stored type, so a GET shows at most
     * one of metadata, serviceCloud, webService, integrationCloud or genericProvider. metadata is
     * also hidden when a metadata-only service has null metadata, and linkedApiClient is hidden
     * for every type but ENGAGEMENT_CLOUD. Example: a WEB_SERVICE connection hides metadata,
     * serviceCloud, integrationCloud and genericProvider but shows webService.
     */
    @Override
    protected boolean hideProperty(Property property) {
        switch (property.getName()) {
            case "metadata":
                return dataService.getType() != DataServiceType.METADATA_ONLY_SERVICE || dataService.getMetadata() == null;
            case "serviceCloud":
                return dataService.getType() != DataServiceType.RIGHT_NOW;
            case "webService":
                return dataService.getType() != DataServiceType.WEB_SERVICE && dataService.getType() !=
                        DataServiceType.ENGAGEMENT_CLOUD;
            case STR_INTEGRATION_CLOUD:
                return dataService.getType() != DataServiceType.INTEGRATION_CLOUD;
            case STR_GENERIC_PROVIDER:
                return dataService.getType() != DataServiceType.GENERIC_PROVIDER;
            case STR_LINKED_API_CLIENT:
                return dataService.getType() != DataServiceType.ENGAGEMENT_CLOUD;
            default:
                return false;
        }
    }

    /**
     * Uses the service's last update time, or null when no service is held.
     */
    @Override
    protected Date getLastModifiedDate(RESTRequest request) {
        return dataService == null ? null : dataService.getLastUpdated();
    }

    /**
     * The audit is attached to the request before any work, so it is recorded even when the
     * permission lookup fails. DELETED_NO_CONTENT is set only when no exception escaped the try
     * block.
     */
    protected void dispatchDelete(RESTRequest request) {
        Audit audit = new Audit(String.format("Deleted connection '%s'", dataService.getName()),
            String.format("Cannot delete connection '%s'", dataService.getName()), AuditObjectType.CONNECTION,
            AuditOperation.DELETE);
        request.setAudit(audit);
        LOGGER.debug("DELETE called for ConnectionsResource");
        try {
            // The caller's permission context is attached to the audit and passed on to every
            // delete call.
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);
            audit.setObjectID(dataService.getId());

            // ENGAGEMENT_CLOUD connections need a token or force flag in the body, so they take
            // the separate path. All other types are deleted directly.
            if (dataService.isEngagementCloudType()) {
                handleEngagementDeleteRequest(request, audit, ctx);
            } else {
                dataServiceService.deleteService(dataService.getId(), ctx);
            }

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
     * Chooses one of three outcomes from the request body. Neither key gives a bad request.
     * ecLoginToken leads to token validation, topology removal and then deletion. ecForceDelete
     * deletes the service and client without touching the topology. The token path wins when both
     * keys are present, because it is tested first. Errors are held in badReq and thrown at the
     * end, and no failing path deletes the service.
     */
    private void handleEngagementDeleteRequest(RESTRequest request, Audit audit, PermissionContext ctx) throws HubPermissionException {
        // Only allow deletions of Engagement connections when the request body has the key
        // "ecLoginToken" or "ecForceDelete"

        RESTException badReq = null;
        JSONObject hiddenObject = null;

        // The body is read only when the request's version string is experimental or at least
        // 12.2.17. Older callers therefore always reach the bad-request branch.
        if ("experimental".equals(request.getApiVersion())
                || VersionUtils.isVersionOrHigher(request.getApiVersion(), "12.2.17")) {
            try {
                hiddenObject = request.getRequestObject();
            } catch (Exception e) {
                // Ignore exception - if there's an exception, continue assuming that there's no
                // request body.
            }
        }

        // A missing or unreadable body, or one without either key, rejects the delete with a
        // localized message naming the ENGAGEMENT_CLOUD type.
        if (hiddenObject == null || !(hiddenObject.has(STR_EC_LOGIN_TOKEN) || hiddenObject.has(STR_EC_FORCE_DELETE))) {
            // Has neither "ecLoginToken" nor "ecForceDelete"
            badReq = new RESTBadRequestException(request.localize(
                    new LocalizableMessage("Connections with the service type '{0}' can not be deleted.", new Object[] {DataServiceType.ENGAGEMENT_CLOUD.toJSONString()})));
        } else if (hiddenObject.has(STR_EC_LOGIN_TOKEN)) {
            String ecLoginToken = hiddenObject.getString(STR_EC_LOGIN_TOKEN);
            DataServiceValidator validator = new DataServiceValidator();
            // An invalid token rejects the request with the validator's localized error stored
            // under the ecLoginToken key.
            if (!validator.validateEngagementToken(ecLoginToken, request.getMethod(), STR_EC_LOGIN_TOKEN)) {
                badReq = new RESTBadRequestException(request.localize((Localizable) validator.getLocaliserErrors().get(STR_EC_LOGIN_TOKEN)));
            } else {

                // Credentials are fetched using the token and the caller's authentication token.
                // Only the captured state supplies the ecId and ecSecret used to delete the
                // topology entry.
                JSONObject creds = JsonEcLoginToken.getCredentials(ecLoginToken, WebUtil.getAuthenticationToken(request.getHttpRequest()));
                if ("captured".equals(creds.getString("state"))) {
                    String topoUsername = creds.getString("ecId");
                    String topoPassword = creds.getString("ecSecret");
                    String hostname = EngagementTopologyManager.cleanHostname(dataService.getUrl());

                    // A non-null message means the topology delete failed, and then neither the
                    // service nor the client is removed.
                    LocalizableMessage error = EngagementTopologyManager.deleteEngagementTopologyEntry(hostname, topoUsername, topoPassword);

                    if (error != null) {
                        // Topology failed to delete
                        badReq = new RESTInternalServerException(request.localize(error));
                    } else {
                        // Delete topology succeeded.
                        Integer clientId = dataService.getAssociatedApiClientId();
                        // Delete data service before deleting client
                        dataServiceService.deleteService(dataService.getId(), ctx);
                        // Errors while removing the client are only logged inside
                        // deleteAssociatedClient, so the delete still counts as successful.
                        deleteAssociatedClient(clientId, dataService.getName(), ctx);
                    }
                } else {
                    // Login not completed
                    badReq = new RESTInternalServerException(request.localize(new LocalizableMessage("Login was not completed in time")));
                }

            }

        } else {
            // implicitly the ecForceDelete property has been set
            Integer clientId = dataService.getAssociatedApiClientId();
            // Force delete skips both token validation and topology removal.
            dataServiceService.deleteService(dataService.getId(), ctx);
            deleteAssociatedClient(clientId, dataService.getName(), ctx);
        }

        // The audit is marked failed first, and the exception then leaves dispatchDelete before
        // setSuccess is reached.
        if (badReq != null) {
            audit.setFail(badReq);
            throw badReq;
        }
    }

    /**
     * Removes the linked API client on a best-effort basis. A null id, a client that is not found,
     * or any exception is logged and swallowed, so the caller still reports the connection as
     * deleted after its service record is gone.
     */
    private static void deleteAssociatedClient(Integer clientId, String dataServiceName, PermissionContext ctx) {

        if (clientId == null) {
            LOGGER.error(String.format("Engagement connection '%s' is missing an associated Client ID", dataServiceName));
        } else {
            UserService us = ServiceLocator.getInstance().getUserService();

            try {
                ApiClient client = us.getApiClientById(clientId);
                if (client == null) {
                   LOGGER.error(String.format("Error deleting Client ID '%s' for Engagement connection '%s': client not found", clientId, dataServiceName));
                } else {
                    ServiceLocator.getInstance().getUserService().deleteAuthenticationEntity(client.getIdentifier(), ctx);
                }
            } catch (Exception e) {
                LOGGER.error(String.format("Error deleting Client ID '%s' for Engagement connection '%s': %s", clientId, dataServiceName, e.getMessage()));
            }
        }
    }

    /**
     * Adds wscAPIVersions after the normal properties, only when the request carries that
     * parameter and this resource's version is 12.2.17 or later.
     */
    @Override
    protected void writeAdditionalProperties(JSONWriter writer, RESTRequest request) {
        super.writeAdditionalProperties(writer, request);

        if (request.hasParameter("wscAPIVersions") && apiVersion.isVersionOrHigher("12.2.17")) {
            writer.key("wscAPIVersions");
            JsonListWebServiceAPIVersions.writeWSCVersions(writer);
        }
    }

    /**
     * Runs two audited steps in one request: an UPDATE audit for the change and a READ audit for
     * returning the result. audits.current() in the permission handler therefore points at
     * whichever step was running when the failure occurred.
     */
    protected void dispatchPatch(RESTRequest request) {
        // First patch the connection
        Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit(String.format("Updated connection '%s'", dataService.getName()),
            String.format("Cannot update connection '%s'", dataService.getName()), AuditObjectType.CONNECTION,
            AuditOperation.UPDATE));
        audit.setObjectID(dataService.getId());
        // Filled in while the body is turned into connData, then set as the update audit's details
        // once the update succeeds.
        JSONObject aConnection = new JSONObject();
        LOGGER.debug("PATCH called for ConnectionResource");
        try {
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);
            // The known workspace names and the current name are passed to getDataServiceFromJSON,
            // which builds connData from the body parsed against this version's descriptor.
            Set<String> workspaceSet = ConnectionsResource.getAllWorkspaceNames();

            String name = dataService.getName();

            // get the post object
            JSONObject patchJ = request.getRequestObject(DESCRIPTOR_CACHE.get(apiVersion));

            ConnectionsResource.ConnectionData connData =
                    ConnectionsResource.getDataServiceFromJSON(patchJ, name, workspaceSet, dataServiceService, true, ctx, request, aConnection, apiVersion);


            // Engagement connections keep their stored host. From 12.2.17, connData.url is
            // replaced by the cleaned stored hostname plus a fixed service path. Earlier versions
            // are refused, and the audit is marked failed.
            if (dataService.isEngagementCloudType()) {
                if (apiVersion.isVersionOrHigher("12.2.17")) {
                    // For Engagement connections the url is fixed: connData gets the fixed URL,
                    // ignoring any url in the patch.

                    connData.url = EngagementTopologyManager.cleanHostname(dataService.getUrl()) +
                            "/soa-infra/services/default/SalesPolicyConnectorComposite/SalesPolicyConnectorService_12.2.8";
                } else {
                    RESTBadRequestException badReq = new RESTBadRequestException(request.localize(
                            new LocalizableMessage("Connections with the service type '{0}' can not be modified using this API version.", new Object[] {DataServiceType.ENGAGEMENT_CLOUD.toJSONString()})));
                    audit.setFail(badReq);
                    throw badReq;
                }

            }
            // Only after the update call returns is the update audit given its details and marked
            // successful.
            ConnectionsResource.updateConnection(dataServiceService, connData, request, audit, audits, apiVersion, ctx);
            audit.overrideDetails(aConnection);
            audit.setSuccess();

            // Then dispatch a GET on the connection to return the reflected version
            // from the server
            name = connData.serviceName;
            // A second audit covers the read-back, and its success text is empty.
            audit = audits.add(new Audit("", String.format("Cannot read updated connection '%s'", name),
                AuditObjectType.CONNECTION, AuditOperation.READ));

            try {
                // The service is reloaded by connData.serviceName, and the result replaces the
                // field so dispatchGet reports stored values. A lookup error is converted to a
                // REST error, and a missing service gives not found.
                dataService = dataServiceService.getByName(name, ctx);
            } catch (Exception ex) {
                throw request.getRESTException(ex);
            }
            if (dataService == null) {
                throw new RESTNotFoundException();
            }
            // The finally re-attaches the audits list, so the request ends with both audits
            // whether dispatchGet succeeds or throws.
            try {
                dispatchGet(request);
            } finally {
                request.setAudit(audits);
            }
        } catch (HubPermissionException e) {
            // Mark the current audit as failed
            audits.current().setFail(e);
            // Only permission failures mark an audit failed here. Other exceptions, including the
            // REST errors thrown above, reach the last catch and are passed to
            // request.getRESTException without marking an audit.
            LOGGER.error("Error updating connection", e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOGGER.error("Error updating connection", e);
            throw request.getRESTException(e);
        }
    }

}
