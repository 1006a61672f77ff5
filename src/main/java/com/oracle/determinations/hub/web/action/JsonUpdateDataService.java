/*
 * Applies an edit of one stored data service (connection) from a JSON request, checks it, and
 * replies with field errors or a success message. submit loads the connection by "ServiceId",
 * starts every field from the stored values, and overrides them from the JSON by type. RIGHT_NOW
 * connections can change only the shared secret and password. Other types can change name, URL,
 * WSS and OAuth settings, metadata and version. Validator errors and parse errors gather in one
 * map, and any entry stops the save. With no errors, the audit entry is filled and the connection
 * is rewritten only when some field differs from what is stored.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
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
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EditDataService Json AJAX servlet.
 *
 */
public final class JsonUpdateDataService extends JsonAction
{
    /**
     * Shared by the class and handed to the audit, so audit records and error logs go to the same
     * logger.
     */
    private static final Logger log = LogManager.getLogger(JsonUpdateDataService.class);

    /**
     * Request path for this action.
     */
    public static final String URI = "/dataservice/edit";

    /**
     * One audit record per action instance; submit sets its user, object id, detail and outcome on
     * every call.
     */
    private final Audit audit = new Audit("Updated connection",
                                          "Cannot update connection",
                                          AuditObjectType.CONNECTION,
                                          AuditOperation.UPDATE,
                                          log);

    /**
     * Registers the audit with the JsonAction base class.
     */
    public JsonUpdateDataService() throws ServletException
    {
        setAudit(this.audit);
    }

   /**
    * Processes the DataService information input on the "Edit Property Page" of data services
    * @see com.oracle.determinations.hub.web.action.JsonAction#submit()
    */
	@Override
    public void submit() throws ServletException, IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("submit edit data source called");
        }

        // Temporary data to hold errors
        HashMap<String, LocalizableMessage> errors = new HashMap<String, LocalizableMessage>();

        // Response for sending the result to client
        HttpServletResponse response = getResponse();

        // Built once from the request's authentication token and used for the permission check,
        // the lookup and the update.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);

        // Flags for whether the password and shared secret are to be updated
        boolean updatePassword = false;
        // Set only when the request carries a "sharedSecret" key for a RIGHT_NOW connection; it
        // tells updateDataService whether to replace the stored secret.
        boolean updateSharedSecret = false;

        // The user goes on the audit before any step that can fail, so failure records name them
        // too.
        this.audit.setAuthentication(ctx);

        // Used both to read the existing connection and, through the validator, to check the new
        // name.
        DataServiceService dsService = ServiceLocator.getInstance().getDataServiceService();

        try
        {
            HubLocalizer l = getLocalizer();

            DataServiceValidator validator = new DataServiceValidator();

            // Verify the user is logged in
            assertLoggedIn(ctx);

            // User inputs from JSON
            JSONObject editJson = getRequestData();

            // Retrieve service specific information from JSON
            int dataServiceId = editJson.getInt("ServiceId");
            // The object id is set before the lookup, so a failed lookup is still audited against
            // this id.
            this.audit.setObjectID(dataServiceId);

            // Retrieve existing data service
            DataService ds = dsService.getById(dataServiceId, ctx);

            // detect if the type has changed and if the change is permitted
            DataServiceType serviceType = ds.getType();
            // Compared below with the stored type; only a switch between WEB_SERVICE and
            // METADATA_ONLY_SERVICE is allowed.
            DataServiceType newServiceType = DataServiceType.fromString(editJson.getString("type"));

            // A request without "useTrustStore" keeps the stored flag.
            boolean useTrustStore = editJson.optBoolean("useTrustStore", ds.useTrustStore());
            // Stays the stored key name unless "privateKeyName" is sent, so the key is not cleared
            // by omission.
            String newSSLPrivateKey = ds.getSSLPrivateKeyName();

            // Get original values from existing dataservice to allow for comparison for updating the database
            String  newServiceName     = ds.getName();
            // URL and service user start as the stored values; only keys present in the JSON
            // replace them.
            String  newUrl             = ds.getUrl();
            String  newServiceUser     = ds.getServiceUser();
            // With a stored name, the audit messages are rewritten to quote it, e.g. "Updated
            // connection 'Billing'".
            if (newServiceName != null)
            {
                this.audit.overrideMessages(String.format("Updated connection '%s'", ds.getName()),
                                            String.format("Cannot update connection '%s'", ds.getName()));
            }

            // Password and shared secret start unset; they are only updated if the user supplies a new value.
            String  newServicePassword = null;
            // Both stay null unless a new value is sent; a null here with the update flag false
            // leaves the stored secret untouched.
            String  newSharedSecret    = null;

            // Metadata is only for web services
            String  newMetadata        = null;
            // Starts as the stored version and is replaced only for web and metadata-only types.
            WebDataServiceVersion version   = ds.getVersion();

            WSSecurityUseType wssUseType = ds.getWssUseType();
            boolean useWSSTimestamp = ds.isUseWSSTimestamp();

            // Kept as stored for RIGHT_NOW connections; the web branch below may replace or clear
            // it.
            String bearerTokenParam = ds.getBearerTokenParam();

            String soapActionPattern = ds.getSOAPActionPattern();

            // Keep track of group details so they can be updated if accepted
            JSONArray collectionsArray = editJson.getJSONArray("Collections");
            // A sorted set, so order and repeats in the request do not count as a change when
            // compared with the stored collection names.
            TreeSet<String> collections = new TreeSet<String>();

            // No "Collections" array leaves the set empty.
            if (collectionsArray != null )
            {
                for (int i = 0; i < collectionsArray.length(); i++)
                {
                    collections.add(collectionsArray.getString(i));
                }
            }

            // Any other type change throws a plain Exception, which the outer catch logs and
            // passes to handleException without writing validation errors.
            if (!(serviceType == newServiceType ||
                  (serviceType == DataServiceType.WEB_SERVICE && newServiceType == DataServiceType.METADATA_ONLY_SERVICE) ||
                  (serviceType == DataServiceType.METADATA_ONLY_SERVICE && newServiceType == DataServiceType.WEB_SERVICE)))
            {
                throw new Exception("A connection type can change from 'web service' to 'metadata only' or vice versa.");
            }

            // For RIGHT_NOW only the shared secret and password are read; name, URL, user and the
            // web settings keep their stored values.
            if (newServiceType == DataServiceType.RIGHT_NOW)
            {
                if (editJson.has("sharedSecret"))
                {
                    newSharedSecret = editJson.getString("sharedSecret");
                    updateSharedSecret = true;
                    validator.validateSharedSecret(newSharedSecret, "sharedSecret");
                }

                // An empty password string counts as "no change", the same as a missing key.
                String servicePassword = editJson.has("servicePassword") ? editJson.getString("servicePassword") : null;
                if (servicePassword != null && servicePassword.length() > 0)
                {
                    // The password is taken only when the stored service user is the default one;
                    // otherwise the value is logged and dropped without an error.
                    if (ds.isServiceUserRightNowDefault()) // cannot update password for right now connections with non-default service user
                    {
                        newServicePassword = editJson.getString("servicePassword");
                        validator.validateServicePassword(newServicePassword, "password");
                        updatePassword = true;
                    }
                    else
                    {
                        log.warn("Not updating password for Right Now Connection with non-default service user");
                    }
                }
            }
            else
            {
                // Name and URL are optional; when absent the stored values carry through.
                if (editJson.has("name"))
                {
                    newServiceName = editJson.getString("name");
                    // Checked with this connection's id and the service, so the name is judged
                    // against the other stored connections.
                    validator.validateServiceName(newServiceName, "serviceName", ds.getId(), dsService);
                }

                if (editJson.has("url"))
                {
                    newUrl = editJson.getString("url");

                    // Metadata-only connections keep whatever URL is sent without URL validation.
                    if (newServiceType != DataServiceType.METADATA_ONLY_SERVICE)
                    {
                        validator.validateServiceUrl(newUrl, "url");
                    }
                }

                // The service user and password are read only when WSS is on; for metadata-only
                // connections they are stored unvalidated.
                if (editJson.getBoolean("useWSS"))
                {
                    if (editJson.has("serviceUser"))
                    {
                        newServiceUser = editJson.getString("serviceUser");
                        if (newServiceType != DataServiceType.METADATA_ONLY_SERVICE)
                        {
                            validator.validateServiceUser(newServiceUser, "serviceUser", false);
                        }
                    }

                    String servicePassword = editJson.has("servicePassword") ? editJson.getString("servicePassword") : null;
                    if (servicePassword != null && servicePassword.length() > 0)
                    {
                        newServicePassword = editJson.getString("servicePassword");
                        if (newServiceType != DataServiceType.METADATA_ONLY_SERVICE)
                        {
                            validator.validateServicePassword(newServicePassword, "password");
                        }
                        updatePassword = true;
                    }
                }

                // Every other type besides these two skips metadata, version, SOAP action, WSS
                // type and OAuth handling and keeps those stored values.
                if (newServiceType == DataServiceType.WEB_SERVICE || newServiceType == DataServiceType.METADATA_ONLY_SERVICE)
                {
                    // Read for both types; for metadata-only it is also the source of the version.
                    newMetadata = editJson.getString("metadata");

                    try
                    {
                        // Web services take the version from "wsVersion"; metadata-only
                        // connections take it from the version found inside the metadata text.
                        if (newServiceType == DataServiceType.WEB_SERVICE)
                        {
                            version = WebDataServiceVersion.fromString(editJson.getString("wsVersion"));
                        }
                        else
                        {
                            version = WebDataServiceVersion.fromString(MetaDataOnlyMetaDataFactory.extractVersion(newMetadata));
                        }
                    }
                    catch (Exception ex)
                    {
                        log.error("Error parsing version string", ex);
                        if (newServiceType == DataServiceType.WEB_SERVICE)
                        {
                            errors.put("wsVersion", new LocalizableMessage("The version is invalid"));
                        }
                        else
                        {
                            errors.put("metadata", new LocalizableMessage("The metadata response is invalid."));
                        }
                    }

                    // The metadata is checked against the version found above, or the stored one
                    // if parsing failed; a returned message becomes the "metadata" field error.
                    if (newServiceType == DataServiceType.METADATA_ONLY_SERVICE && version != null)
                    {
                        LocalizableMessage message = MetaDataOnlyMetaDataFactory.validateLocaliser(getTemplateEngine(), version, newMetadata);
                        if (message != null)
                        {
                            errors.put("metadata", message);
                        }
                    }

                    // Unlike name and URL, a missing "soapActionPattern" key clears the stored
                    // pattern to null.
                    soapActionPattern = editJson.has("soapActionPattern") ? editJson.getString("soapActionPattern") : null;

                    if (editJson.getBoolean("useWSS"))
                    {
                        try
                        {
                            // The wire value is an int narrowed to a byte before the lookup; a bad
                            // value becomes a "wssUseType" field error.
                            wssUseType = WSSecurityUseType.fromType((byte)editJson.getInt("wssUseType"));
                        }
                        catch (Exception ex)
                        {
                            log.error("Error parsing wssUseType string", ex);
                            errors.put("wssUseType", new LocalizableMessage("The value of the 'Applies to' input field is invalid"));
                        }

                        useWSSTimestamp = editJson.getBoolean("useWSSTimestamp");

                        // With WSS on, a web service must end up with a password, either one
                        // already stored or one sent in this request; metadata-only connections
                        // are exempt.
                        if (!ds.hasServicePassword() && !updatePassword &&
                            newServiceType != DataServiceType.METADATA_ONLY_SERVICE)
                        {
                            errors.put("servicePassword", new LocalizableMessage("Password cannot be empty"));
                        }
                    }
                    else
                    {
                        // Turning WSS off clears user and password and resets the WSS type and
                        // timestamp.
                        newServiceUser = null;
                        newServicePassword = null;
                        // When a password was stored, updatePassword becomes true with a null
                        // password, so the change check fires and the audit records a password
                        // update.
                        updatePassword = ds.hasServicePassword();
                        wssUseType = WSSecurityUseType.NONE;
                        useWSSTimestamp = false;
                    }

                    if ( editJson.getBoolean("useOAUTH") )
                    {
                        // A missing "bearerToken" key gives null, which only web services pass to
                        // the validator; turning OAuth off clears the stored value.
                        bearerTokenParam = editJson.has("bearerToken")?editJson.getString("bearerToken"):null;

                        if (newServiceType != DataServiceType.METADATA_ONLY_SERVICE)
                        {
                            validator.validateBearerTokenParam(bearerTokenParam, "bearerToken");
                        }
                    }
                    else
                    {
                        bearerTokenParam = null;
                    }
                }
            }

            // Validator errors are merged with the version and WSS errors gathered above; keys
            // repeated in both keep the validator's message.
            errors.putAll(validator.getLocaliserErrors());

            // Private SSL key name
            if (editJson.has("privateKeyName"))
            {
                // optString with a null default lets an explicit null in the JSON clear the key
                // name.
                newSSLPrivateKey = editJson.optString("privateKeyName", null);
                validator.validateSSLPrivateKey(newSSLPrivateKey, "privateKeyName");
                // The validator's whole map is merged again, so earlier entries are put again
                // under the same keys along with any new key-name error.
                errors.putAll(validator.getLocaliserErrors());
            }

            // Write errors messages if user inputs are not valid
            if (!errors.isEmpty())
            {
                // Each error key is a form field name mapped to its localized message, so the
                // client can show messages next to fields.
                JSONObject validationErrors = new JSONObject(Integer.valueOf(errors.size()));
                for (Map.Entry<String, LocalizableMessage> i : errors.entrySet())
                {
                    validationErrors.put(i.getKey(), l.localize(i.getValue()));
                }

                JSONObject detail = new JSONObject().put("ValidationErrors", validationErrors);

                // Sent as a fault with HTTP status 400; nothing is saved and the audit outcome is
                // not set to success here.
                JSONUtil.writeJsonFault(response,
                                        localize(new LocalizableMessage("Error updating connection")),
                                        detail,
                                        (byte) 2,
                                        400);
            }
            else // No errors
            {
                // JSON object to hold old and new values in for audit purpose
                JSONObject aConnection = new JSONObject();

                // Name, type and collections are recorded as old/new pairs; the other fields go
                // into aConnection only when they differ, with null written as "".
                if (this.audit.isAuditingEnabled())
                {
                    this.audit.recordChange("serviceName", ds.getName(), newServiceName);
                    this.audit.recordChange("serviceType", serviceType, newServiceType);
                    this.audit.recordChange("collections", ds.getCollectionNames(), collections);

                    // For metadata-only connections only the metadata and version are compared;
                    // credentials, URL and WSS fields are not audited for them.
                    if (newServiceType == DataServiceType.METADATA_ONLY_SERVICE)
                    {
                        if (Audit.hasChanged(ds.getMetadata(), newMetadata))
                        {
                            aConnection.put("staticMetadata", (newMetadata == null ? "" : newMetadata));
                        }
                        if (Audit.hasChanged(ds.getVersion(), version))
                        {
                            aConnection.put("schemaVersion", (version == null ? "" : version));
                        }
                    }
                    else // not a metadata only connection
                    {
                        // Passwords and secrets are audited only as the word "update", never by
                        // value.
                        if (updatePassword)
                        {
                            aConnection.put("password", "update");
                        }
                        if (updateSharedSecret)
                        {
                            aConnection.put("sharedSecret", "update");
                        }

                        if (Audit.hasChanged(ds.getUrl(), newUrl))
                        {
                            aConnection.put("url", (newUrl == null ? "" : newUrl));
                        }

                        if (Audit.hasChanged(ds.getServiceUser(), newServiceUser))
                        {
                            aConnection.put("username", (newServiceUser == null ? "" : newServiceUser));
                        }

                        if (Audit.hasChanged(ds.getVersion(), version))
                        {
                            aConnection.put("schemaVersion", (version == null ? "" : version));
                        }

                        if (Audit.hasChanged(ds.getWssUseType(), wssUseType))
                        {
                            aConnection.put("useWSS", (wssUseType == null ? "" : wssUseType));
                        }

                        if (Audit.hasChanged(ds.isUseWSSTimestamp(), useWSSTimestamp))
                        {
                            aConnection.put("useWSSTimestampFlag", useWSSTimestamp);
                        }

                        if (Audit.hasChanged(ds.getSOAPActionPattern(), soapActionPattern))
                        {
                            aConnection.put("soapActionPattern", (soapActionPattern == null ? "" : soapActionPattern));
                        }

                        if (Audit.hasChanged(ds.getBearerTokenParam(), bearerTokenParam))
                        {
                            aConnection.put("bearerTokenName", (bearerTokenParam == null ? "" : bearerTokenParam));
                        }

                        if (Audit.hasChanged(ds.useTrustStore(), useTrustStore))
                        {
                            aConnection.put("usePrivateCertificatesFlag", useTrustStore);
                        }
                    }

                    // The detail is added only when at least one field changed, under a key picked
                    // by the new type.
                    if (aConnection.length() > 0)
                    {
                        if (newServiceType == DataServiceType.RIGHT_NOW)
                        {
                            this.audit.addDetail("serviceCloud", aConnection);
                        }
                        else if (newServiceType == DataServiceType.METADATA_ONLY_SERVICE)
                        {
                            this.audit.addDetail("metadata", aConnection);
                        }
                        else
                        {
                            this.audit.addDetail("webService", aConnection);
                        }
                    }
                }

                // Only update and audit if something has actually been changed...
                boolean changed =  updatePassword
                                || updateSharedSecret
                                || valueChanged(ds.getName(), newServiceName)
                                || valueChanged(newUrl, ds.getUrl())
                                || valueChanged(newServiceUser, ds.getServiceUser())
                                || valueChanged(version, ds.getVersion())
                                || valueChanged(wssUseType, ds.getWssUseType())
                                || valueChanged(useWSSTimestamp, ds.isUseWSSTimestamp())
                                || valueChanged(soapActionPattern, ds.getSOAPActionPattern())
                                || valueChanged(bearerTokenParam, ds.getBearerTokenParam())
                                || valueChanged(ds.getMetadata(), newMetadata)
                                || serviceType != newServiceType
                                || valueChanged(collections, ds.getCollectionNames())
                                || valueChanged(useTrustStore, ds.useTrustStore())
                                || valueChanged(newSSLPrivateKey, ds.getSSLPrivateKeyName())
                                ;

                // Each valueChanged gives the same answer with its arguments swapped, so the mixed
                // argument order above does not matter. For example, a request that repeats every
                // stored value and sends no password or secret skips the update but still gets the
                // success reply.
                if (changed)
                {
                    // Site name and cookie parameter are copied from the stored connection, since
                    // this request cannot change them.
                    DataService newDs = new DataService(Integer.valueOf(dataServiceId),
                                                        newServiceName,
                                                        newServiceType,
                                                        version,
                                                        newServiceUser, newUrl,
                                                        ds.getCxSiteName(),
                                                        soapActionPattern,
                                                        bearerTokenParam,
                                                        ds.getCookieParam(),
                                                        wssUseType,
                                                        useWSSTimestamp,
                                                        0,
                                                        newMetadata,
                                                        useTrustStore,
                                                        newSSLPrivateKey);

                    // The flags let the service tell "leave as is" apart from "set to this value",
                    // where the value may be null.
                    dsService.updateDataService(newDs,
                                                updateSharedSecret, newSharedSecret,
                                                updatePassword, newServicePassword,
                                                collections, ctx);
                    // Success is marked only when an update ran; an edit with no change is not
                    // marked as a success.
                    this.audit.setSuccess();
                }

                // Send success message back through json
                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
                {
                    writer.object();
                    // The reply names the connection by its numeric id, not its name.
                    writer.key("Message").value(localize(new LocalizableMessage("Connection {0} updated", dataServiceId)));
                    writer.endObject();
                }
            }
        }
        catch (HubPermissionException e)
        {
            // Permission failures are recorded on the audit; other exceptions are only logged and
            // passed on.
            this.audit.setFail(e);
            handlePermissionsException(e);
        }
        catch (Exception e)
        {
            log.error("Error editing connection", e);
            handleException(e);
        }
    }


    /**
     * True when one side is null and the other is not, or both are non-null and not equal; two
     * nulls count as unchanged. For example, ("a", null) and (null, "a") are true, and ("a", "a")
     * is false.
     */
    private static boolean valueChanged(Object oldObj, Object newObj)
    {
        return (oldObj != null && newObj == null) || (newObj != null && !newObj.equals(oldObj));
    }
}
