/*
 * Handles a JSON request to create a data service connection: it reads the connection type, then
 * gathers and validates the name, collections, URL, WS-Security, version, SOAP action, bearer
 * token, metadata and SSL key fields, and either stores a new DataService or writes a fault that
 * lists the field errors. Errors collect in one map keyed by request field name, filled both by
 * DataServiceValidator and by local parse failures. A service is added only when that map is
 * empty. The Audit is registered in the constructor, given details and messages as parsing goes
 * on, and then marked successful with the new id or failed on a permission error.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.validation.DataServiceValidator;
import com.oracle.determinations.hub.webservice.MetaDataOnlyMetaDataFactory;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonCreateDataService extends JsonAction {
    public static final String URI = "/dataservice/create";

    private static final Logger log = LogManager.getLogger(JsonCreateDataService.class);
    /**
     * One audit per action instance, shared by the constructor and submit; its default messages
     * are replaced at 104 once the connection name is known.
     */
    private final Audit audit = new Audit("Created connection", "Cannot create connection", AuditObjectType.CONNECTION, AuditOperation.CREATE, log);

    public JsonCreateDataService() {
        setAudit(audit);
    }

    /**
     * Performs the action
     */
    @Override
    public void submit() throws ServletException, IOException {
        log.debug("submit edit data source called");
        HashMap<String, LocalizableMessage> errors = new HashMap<>();
        HubLocalizer localizer = this.getLocalizer();
        HttpServletResponse response = getResponse();
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        DataServiceService dsService = ServiceLocator.getInstance().getDataServiceService();
        // Authentication is attached before assertLoggedIn, so a HubPermissionException from 62
        // reaches setFail at 267 with the caller already recorded.
        audit.setAuthentication(ctx);

        try {
            assertLoggedIn(ctx);
            JSONObject createJson = getRequestData();
            // A missing request body is not a field error: the exception goes to the generic catch
            // at 269 and is handled by handleException, not written as a validation fault.
            if (createJson == null) {
                throw new HubRuntimeException("No edit details passed in request");
            }
            DataServiceType serviceType = null;
            String type = null;

            // A missing or unknown type becomes a "type" field error instead of aborting. If
            // fromString yields null, toJSONString throws and the same catch records it.
            // serviceType then stays null, the block at 79 is skipped, and only this error is
            // reported.
            try {
                type = createJson.getString("type");
                serviceType = DataServiceType.fromString(type);
                audit.addDetail("serviceType", serviceType.toJSONString());
            } catch (Exception ex) {
                log.error("Invalid connection type: " + type, ex);
                errors.put("type", new LocalizableMessage("Invalid type"));
            }

            if (serviceType != null) {
                // Types whose canCreate is false get the "Can not create" error at 252 and no
                // other checks run.
                if (serviceType.canCreate()) {
                    JSONObject aConnection = new JSONObject();
                    String name = null;
                    String url = null;
                    String user = null;
                    String password = null;
                    SortedSet<String> collNames = null;

                    WebDataServiceVersion wdVersion = null;
                    WSSecurityUseType wssUseType = WSSecurityUseType.NONE;
                    boolean useWSSTimestamp = false;

                    String metadata = null;
                    String bearerTokenParam = null;
                    String soapActionPattern = null;

                    String sslPrivateKey = null;
                    DataServiceValidator validator = new DataServiceValidator();

                    // The name defaults to null when absent. The validator keeps any error under
                    // "serviceName" internally, and it is read back only through
                    // getLocaliserErrors at 218 or 225.
                    name = createJson.optString("name", null);
                    audit.addDetail("serviceName", name);

                    //name
                    validator.validateServiceName(name, "serviceName", null, dsService);
                    audit.overrideMessages(String.format("Created connection '%s'", name),
                            String.format("Cannot create connection '%s'", name));

                    // A null array leaves collNames empty. Because a TreeSet is used, names are
                    // sorted and duplicates dropped, e.g. ["b","a","b"] becomes {a, b}.
                    JSONArray collArray = createJson.getJSONArray("Collections");
                    collNames = new TreeSet<>();
                    if (collArray != null) {
                        for (int i = 0; i < collArray.length(); i++) {
                            collNames.add(collArray.getString(i));
                        }
                    }
                    audit.addDetail("collections", collNames);
                    //collections
                    validator.validateCollections(collNames, "Collections");

                    // The trust-store flag is read for every type and passed to the DataService,
                    // but it is copied into the audit JSON only for web services.
                    boolean useTrustStore = createJson.optBoolean("useTrustStore", false);
                    if (serviceType == DataServiceType.WEB_SERVICE) {
                        aConnection.put("usePrivateCertificatesFlag", useTrustStore);
                    }

                    // sslPrivateKey stays null when the key is absent; it is validated for every
                    // creatable type at 224.
                    if (createJson.has("privateKeyName")) {
                        sslPrivateKey = createJson.optString("privateKeyName", null);
                    }
                    // Web service or metadata-only specifics
                    if (serviceType == DataServiceType.WEB_SERVICE ||
                            serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
                        //url
                        url = createJson.optString("url", "");
                        // The url defaults to "" rather than null. It is validated and audited
                        // only for web services, although metadata-only services still pass it to
                        // the DataService.
                        if (serviceType == DataServiceType.WEB_SERVICE) {
                            aConnection.put("url", url);
                            validator.validateServiceUrl(url, "url");
                        }

                        // WS-Security fields are read only when useWSS is true; otherwise
                        // wssUseType stays NONE, useWSSTimestamp false, and user and password
                        // null.
                        Boolean provideWSSecurity = createJson.optBoolean("useWSS", false);

                        if (provideWSSecurity) {
                            // user
                            user = createJson.optString("serviceUser", null);
                            if (serviceType == DataServiceType.WEB_SERVICE) {

                                // A null user is audited as "". The password is never put into
                                // aConnection, so it does not reach the audit details.
                                aConnection.put("username", user == null ? "" : user);
                                validator.validateServiceUser(user, "serviceUser", false);
                            }
                            //password
                            password = createJson.optString("servicePassword", null);
                            if (serviceType == DataServiceType.WEB_SERVICE) {
                                validator.validateServicePassword(password, "servicePassword");
                            }
                            //wss use
                            try {
                                // The integer is narrowed to a byte before lookup. A missing or
                                // non-integer value, or any exception from fromType, records a
                                // "wssUseType" error and leaves wssUseType at NONE.
                                wssUseType = WSSecurityUseType.fromType((byte) createJson.getInt("wssUseType"));
                                if (serviceType == DataServiceType.WEB_SERVICE) {
                                    aConnection.put("useWSS", wssUseType);
                                }
                            } catch (Exception ex) {
                                log.error("Error parsing wssUseType string", ex);
                                errors.put("wssUseType", new LocalizableMessage("The value of the 'Applies to' input field is invalid"));
                            }

                            //created timestamp
                            useWSSTimestamp = createJson.optBoolean("useWSSTimestamp", false);
                            if (serviceType == DataServiceType.WEB_SERVICE) {
                                aConnection.put("useWSSTimestampFlag", useWSSTimestamp);
                            }
                        }

                        metadata = createJson.optString("metadata", null);

                        //wsVersion
                        try {
                            String version;
                            // Web services take the version from the wsVersion field, while
                            // metadata-only services extract it from the metadata text. On
                            // failure, the error is filed under whichever field supplied the
                            // version.
                            if (serviceType == DataServiceType.WEB_SERVICE) {
                                version = createJson.optString("wsVersion", null);
                            } else {
                                version = MetaDataOnlyMetaDataFactory.extractVersion(metadata);
                            }
                            wdVersion = WebDataServiceVersion.fromString(version);
                            // When fromString returns null without throwing, no error is recorded
                            // and wdVersion stays null, which also skips the metadata check at
                            // 210.
                            if (wdVersion != null) {
                                aConnection.put("schemaVersion", wdVersion);
                            }
                        } catch (Exception ex) {
                            log.error("Error parsing version string", ex);
                            if (serviceType == DataServiceType.WEB_SERVICE) {
                                errors.put("wsVersion", new LocalizableMessage("The version is invalid"));
                            } else {
                                errors.put("metadata", new LocalizableMessage("The metadata response is invalid."));
                            }
                        }

                        //action pattern
                        soapActionPattern = createJson.optString("soapActionPattern", null);
                        if (serviceType == DataServiceType.WEB_SERVICE) {
                            aConnection.put("soapActionPattern", soapActionPattern == null ? "" : soapActionPattern);
                        }

                        //token params
                        Boolean provideOAUTH = createJson.optBoolean("useOAUTH", false);

                        // The bearer token name is read only when useOAUTH is true, and it is
                        // audited and validated only for web services.
                        if (provideOAUTH) {
                            //bearer token params
                            bearerTokenParam = createJson.optString("bearerToken", null);
                            if (serviceType == DataServiceType.WEB_SERVICE) {
                                aConnection.put("bearerTokenName", bearerTokenParam == null ? "" : bearerTokenParam);
                                validator.validateBearerTokenParam(bearerTokenParam, "bearerToken");
                            }
                        }

                        // Metadata content is checked against the parsed version only when a
                        // version was found. A non-null message means the metadata is invalid and
                        // is filed under "metadata".
                        if (serviceType == DataServiceType.METADATA_ONLY_SERVICE && wdVersion != null) {
                            LocalizableMessage message = MetaDataOnlyMetaDataFactory.validateLocaliser(getTemplateEngine(), wdVersion, metadata);
                            aConnection.put("staticMetadata", metadata);

                            if (message != null) {
                                errors.put("metadata", message);
                            }
                        }
                        // Validator errors are merged again at 225 after the SSL key check;
                        // re-putting the same keys only overwrites them with the same messages.
                        errors.putAll(validator.getLocaliserErrors());

                    } else {
                        // Creatable types other than web and metadata-only services are rejected
                        // here with an error naming the connection and its localized type
                        // description.
                        errors.put("type", new LocalizableMessage("Unable to save connection '{0}' of type {1}.",
                                name, localizer.localize(serviceType.getDescription())));
                    }
                    validator.validateSSLPrivateKey(sslPrivateKey, "privateKeyName");
                    errors.putAll(validator.getLocaliserErrors());
                    if (errors.isEmpty()) {
                        // The key under which the connection JSON is audited depends on the type.
                        if (serviceType == DataServiceType.RIGHT_NOW) {
                            audit.addDetail("serviceCloud", aConnection);
                        } else if (serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
                            audit.addDetail("metadata", aConnection);
                        } else {
                            audit.addDetail("webService", aConnection);
                        }
                        // Fields never read from the request keep their initial values, e.g.
                        // wssUseType NONE and useWSSTimestamp false when useWSS was false.
                        DataService newDs = new DataService(name, serviceType, wdVersion, user, url, null,
                                soapActionPattern, bearerTokenParam, null, wssUseType, useWSSTimestamp,
                                0, metadata, useTrustStore, sslPrivateKey);
                        newDs.setCollectionNames(collNames);
                        // addService returns the new id. The password is then stored through a
                        // separate call, and only when it is non-empty, so an absent or ""
                        // password stores none.
                        int serviceId = dsService.addService(newDs, ctx);
                        if (password != null && password.length() > 0) {
                            dsService.updatePassword(serviceId, password, ctx);
                        }
                        // The audit is marked successful before the response is written.
                        audit.setSuccess(serviceId);
                        try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                            writer.object();

                            writer.key("Message").value(localize(new LocalizableMessage("Connection created")));

                            writer.endObject();
                        }
                    }
                } else {
                    errors.put("type", new LocalizableMessage("Can not create connections of type {0}",
                            localizer.localize(serviceType.getDescription())));
                }
            }
            // Each message is localized on output, e.g. {"type": "Invalid type"} becomes
            // ValidationErrors {"type": <localized text>} in a fault with HTTP status 400.
            if (!errors.isEmpty()) {
                JSONObject validationErrors = new JSONObject();
                for (Map.Entry<String, LocalizableMessage> entry : errors.entrySet()) {
                    validationErrors.put(entry.getKey(), localizer.localize(entry.getValue()));
                }
                JSONObject detail = new JSONObject().put("ValidationErrors", validationErrors);
                JSONUtil.writeJsonFault(response,
                        localize(new LocalizableMessage("Error creating connection")),
                        detail, (byte) 2, 400);
            }
        } catch (HubPermissionException ex) {
            // Only permission failures are recorded on the audit. Other exceptions are logged and
            // passed to handleException without calling setFail.
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            log.error("Error editing data service", ex);
            handleException(ex);
        }
    }
}
