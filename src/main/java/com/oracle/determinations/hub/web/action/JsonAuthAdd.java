/*
 * Handles a JSON request that creates either a user or an API client. submit reads the posted
 * fields and records each one as an audit detail. It keeps or drops the password depending on the
 * account type and whether identities are managed externally, and builds a sorted map from
 * collection name to roles. It then normalises the name and passes everything to validateFields,
 * which fills a shared map of field errors. Only when that map stays empty does submit check that
 * the name is free and call one of the UserService creation methods; the outcome, any validation
 * errors and the password value are then written as one JSON object.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SimpleDisplayableMessage;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* This code is used for both users and API clients.
   User type 0 is a user, 1 an API client with a local password, 2 an API client without one.
*/
public final class JsonAuthAdd extends JsonAction {
    public static final String URI = "/auth/add";

    private static final Logger log = LogManager.getLogger(JsonAuthAdd.class);

    /**
     * The default messages cover both kinds of account because the type is not known until the
     * request is read; submit adds details to this shared audit and overrides its messages as
     * parsing goes on.
     */
    private final Audit audit = new Audit(
            "Created user or API client",
            "Cannot create user or API client",
            AuditObjectType.USER,
            AuditOperation.CREATE
    );

    /**
     * Hands this action's audit to the inherited setAudit before any request is handled.
     */
    public JsonAuthAdd() {
        this.setAudit(this.audit);
    }

    /**
     * Failures that escape the inner steps go to handleException. Only a HubPermissionException
     * also marks the audit as failed.
     */
    @Override
    public void submit() throws ServletException, IOException {

        log.debug("submit login called");

        HttpServletRequest request = this.getRequest();
        HttpServletResponse response = this.getResponse();

        UserService service = ServiceLocator.getInstance().getUserService();
        IdentityManagementService idmService = ServiceLocator.getInstance().getIdentityManagementService();

        try {

            // Read once up front because it decides two things: whether a user's password is kept,
            // and which createUser overload is called.
            boolean externalIdentities = idmService.isExternallyManagedIdentity();

            JSONObject requestData = this.getRequestData();

            // Identifier is read with getString, while the optional fields use the opt methods.
            String identity = requestData.getString("Identifier");
            String fullName = requestData.optString("FullName");
            this.audit.addDetail("fullName", fullName);

            String email = requestData.optString("Email");
            this.audit.addDetail("email", email);

            boolean hubAdmin = requestData.optBoolean("HubAdmin");
            this.audit.addDetail("hubAdmin", hubAdmin);

            boolean detAPI = requestData.optBoolean("DeterminationsAPI");
            this.audit.addDetail("determinationsApi", detAPI);

            JSONArray collectionsArr = requestData.getJSONArray("Collections");

            // The range check below rejects any UserType outside 0 to 2.
            int authType = requestData.optInt("UserType");
            WebMessage message = null;

            // The caller's token feeds both the audit and the PermissionContext used for the
            // lookup and the creation.
            AuthenticationToken auth = WebUtil.getAuthenticationToken(request);

            this.audit.setAuthentication(auth);

            String plaintextPassword = requestData.optString("Password");  //plain text
            boolean forceChangePassword = requestData.optBoolean("ForceChangePassword");

            // Keyed by field name (UserName, FullName, Email, Permissions, Password) and filled
            // only by validateFields. Whether it is empty decides both if creation is attempted
            // and if ValidationErrors appears in the response.
            HashMap<String, WebMessage> errors = new HashMap<>();
            if( identity == null)
                throw new HubRuntimeException("Identity must be supplied");

            // For example, UserType 3 or -1 throws here; the outer catch reports it without
            // calling setFail on the audit.
            if( authType<0 || authType >2)
                throw new HubRuntimeException("Auth type is not valid");

            // The messages are set from the raw identity first, so the audit already has
            // type-specific text if a later step throws. The API-client branch also switches the
            // audited object type to API_CLIENT.
            if (authType == AuthenticationEntity.AUTH_TYPE_USER) {
                this.audit.addDetail("userType", "User");
                this.audit.addDetail("tempPassword", forceChangePassword);
                this.audit.overrideMessages(
                        String.format("Created user '%s'", identity),
                        String.format("Cannot create user '%s'", identity)
                );
            } else {
                this.audit.addDetail("userType", "LocalAPIClient");
                this.audit.overrideMessages(
                        String.format("Created API client '%s'", identity),
                        String.format("Cannot create API client '%s'", identity),
                        AuditObjectType.API_CLIENT
                );
            }
            //Always enabled
            this.audit.addDetail("status", "Enabled");

            //if the password has been posted but we don't need one, simply discard it
            if (authType == AuthenticationEntity.AUTH_TYPE_CLIENT || (authType == AuthenticationEntity.AUTH_TYPE_USER && externalIdentities)) {
                // Only AUTH_TYPE_CLIENT accounts and users with externally managed identities
                // reach this. Nulling the password also makes the Password key in the response
                // null for them.
                log.info("Password for ApiClient ignored");
                plaintextPassword = null;
            }
            //interpret an empty string for fullName or email as null
            if (email != null && email.trim().length() == 0)
                email = null;
            // Blank or whitespace-only values become null before validation and creation, so
            // FullName "   " is treated the same as an absent FullName.
            if (fullName != null && fullName.trim().length() == 0)
                fullName = null;

            //Build the collection to roles map
            SortedMap<String, List<String>> collections = new TreeMap<>();
            // The TreeMap keeps collections sorted by name. Entries missing Name or Roles are
            // skipped. If the same name appears twice, the later entry replaces the earlier one.
            // An element that is not a JSON object fails the cast and lands in the outer generic
            // catch.
            if (collectionsArr != null) {
                for (Object collObj : collectionsArr) {
                    JSONObject nameRolesObj = (JSONObject) collObj;

                    String collName = nameRolesObj.optString("Name");
                    JSONArray roleArr = nameRolesObj.optJSONArray("Roles");

                    if (collName != null && roleArr != null) {

                        List<String> roles = new ArrayList<>(roleArr.length());
                        for (int i = 0; i < roleArr.length(); i++) {
                            roles.add(roleArr.getString(i));
                        }

                        // The DeterminationsAPI flag applies to every collection. With it true,
                        // Roles ["Author"] becomes ["Author", "Web Service API"]. With it false,
                        // ["Web Service API"] becomes an empty list.
                        if (detAPI) { //force 'Web Service API' permission when granting 'Determinations API' access
                            if (!roles.contains("Web Service API"))
                                roles.add("Web Service API");
                        } else { //force 'Web Service API' permission to be removed
                            // when removing 'Determinations API' access
                            roles.remove("Web Service API");
                        }

                        // A collection whose role list ended up empty is left out, so the empty
                        // list in the example above drops that collection entirely.
                        if (!roles.isEmpty()) {
                            collections.put(collName, roles);
                        }
                    }
                }
            }
            // The audit records the map after the role adjustments and skipped entries, not the
            // raw request.
            this.audit.addDetail("collections", AuditDetailUtil.normalizeUserCollections(collections));

            // normalise the user name
            identity = service.normaliseUserName(identity);
            this.audit.addDetail("userName", identity);

            // The messages are rebuilt so the audit text shows the name as it is after
            // normalisation.
            if (authType == AuthenticationEntity.AUTH_TYPE_USER) {
                this.audit.overrideMessages(
                        String.format("Created user '%s'", identity),
                        String.format("Cannot create user '%s'", identity)
                );
            } else {
                this.audit.overrideMessages(
                        String.format("Created API client '%s'", identity),
                        String.format("Cannot create API client '%s'", identity)
                );
            }

            //Validate the fields
            validateFields(service, externalIdentities, identity, fullName, email, hubAdmin, authType, collections, plaintextPassword, forceChangePassword, errors);
            //Create the user if all fields were valid
            if (errors.isEmpty()) {
                try {
                    // The caller and the target name form the context shared by the uniqueness
                    // lookup and whichever create call runs.
                    PermissionContext ctx = new PermissionContext(auth, identity);
                    //check the name is unique
                    AuthenticationEntity authEntity = service.getAuthEntity(identity, ctx);
                    // Any existing entity with this name, user or API client, blocks creation. The
                    // audit is then never marked successful.
                    if (authEntity != null) {
                        if (authType == AuthenticationEntity.AUTH_TYPE_USER) {
                            message = new WebMessage(
                                    new LocalizableMessage(
                                            "Failed to create user '{0}' - an authentication entity with that name already exists.",
                                            new Object[]{identity}
                                    ),
                                    WebMessage.ERROR
                            );
                        } else {
                            message = new WebMessage(
                                    new LocalizableMessage(
                                            "Failed to create API Client '{0}' - an authentication entity with that name already exists.",
                                            new Object[]{identity}
                                    ),
                                    WebMessage.ERROR
                            );
                        }
                        log.info("Failed to create authentication " + identity + " because an authentication entity with that name already exists.");
                    } else {

                    // Externally managed users are created through the overload without a
                    // password, since their password was nulled earlier.
                    if (authType == AuthenticationEntity.AUTH_TYPE_USER && externalIdentities) {
                        service.createUser(
                                identity,
                                collections,
                                fullName,
                                email,
                                hubAdmin,
                                forceChangePassword,
                                ctx);
                    }
                    else if (authType == AuthenticationEntity.AUTH_TYPE_USER){
                        // Local users get the password that has already passed checkPassword in
                        // validateFields.
                        service.createUser(
                                identity,
                                collections,
                                fullName,
                                email,
                                plaintextPassword,
                                hubAdmin,
                                forceChangePassword,
                                ctx);
                    } else if (authType == AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD) {
                        // Clients with a local password also had their password checked in
                        // validateFields.
                        service.createApiClientLocalPassword(
                                identity,
                                collections,
                                plaintextPassword,
                                hubAdmin,
                                ctx
                        );
                    } else {
                        // Reached for the remaining client type, which is created without any
                        // password.
                        service.createApiClient(
                                identity,
                                collections,
                                hubAdmin,
                                ctx
                        );
                    }
                    message = new WebMessage(
                            new LocalizableMessage(
                                    "User '{0}' has been created.",
                                    new Object[]{identity}
                            ),
                            WebMessage.MESSAGE
                    );
                    // The object ID and success are set only after the create call returns, so an
                    // exception from the service leaves the audit without success.
                    this.audit.setObjectID(Audit.getAuthenticationID(identity));
                    this.audit.setSuccess();
                    }
                } catch (Exception e) {
                    // Exceptions from the lookup or the creation become a response message instead
                    // of propagating. A DisplayableMessageException supplies its own text; any
                    // other exception is wrapped with its getMessage.
                    log.error("Failed to create user " + identity, e);
                    if (e instanceof DisplayableMessageException) {
                        DisplayableMessageException displayE = (DisplayableMessageException) e;
                        message = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
                    } else {
                        message = new WebMessage(
                                new LocalizableMessage(
                                        "Failed to create user '{0}'. Error was '{1}'",
                                        new Object[]{identity, e.getMessage()}
                                ),
                                WebMessage.ERROR
                        );
                    }
                }
            }

            HubLocalizer localizer = this.getLocalizer();
            // The response is written through the success writer even when validation failed. In
            // that case it carries Error true and a ValidationErrors object. Try-with-resources
            // closes the writer once the object is ended.
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                writer.object();
                if (message != null) {
                    JSONUtil.writeJsonMessage(writer, message, localizer);
                }
                if (!errors.isEmpty()) {
                    writer.key("Error").value(true);
                    writer.key("ValidationErrors");
                    writer.object();
                    // HashMap iteration order is not fixed, so the field keys inside
                    // ValidationErrors may come out in any order.
                    for (String key : errors.keySet()) {
                        writer.key(key).object();
                        JSONUtil.writeJsonMessage(writer, errors.get(key), localizer);
                        writer.endObject();
                    }
                    writer.endObject();
                }
                // This key is written in every response that reaches this point; it is null for
                // types whose password was discarded or when none was posted.
                writer.key("Password").value(plaintextPassword);//password is not encrypted
                writer.endObject();
            }
        } catch (HubRuntimeException ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        } catch (HubPermissionException ex) {
            // This is the only catch here that marks the audit as failed.
            this.audit.setFail(ex);
            log.error(ex.getMessage(), ex);
            handleException(ex);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }

    /**
     * Each check runs on its own and records its failure under a separate key, so one request can
     * report problems in several fields at once. Nothing is returned; the caller reads the errors
     * map it passed in.
     */
    private void validateFields(
            UserService service,
            boolean externalIdentities,
            String userName,
            String fullName,
            String email,
            boolean hubAdminPermission,
            int userType,
            Map<String, List<String>> collections,
            String password,
            boolean forceChangePassword,
            HashMap<String, WebMessage> errors
    ) throws HubRuntimeException {

        // A blank name gets the "required" message, and validateUserName is called only for names
        // that are not blank. This keeps UserName to a single entry.
        if (userName.trim().length() == 0) {
            errors.put("UserName", new WebMessage(
                    new LocalizableMessage(
                            "The user name is required.",
                            new Object[]{userName}
                    ),
                    WebMessage.ERROR
            ));
            log.info("Failed to create user " + userName + " because the username was missing");
        } else {
            try {
                service.validateUserName(userName);
            } catch (InputValidationException e) {
                errors.put("UserName", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
            }
        }

        try {
            service.validateFullName(fullName);
        } catch (InputValidationException e) {
            errors.put("FullName", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
        }

        try {
            service.validateEmail(email);
        } catch (InputValidationException e) {
            errors.put("Email", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
        }

        // The second argument is true for both API client types and false only for users.
        try {
            service.validatePermissions(
                    false,
                    userType != AuthenticationEntity.AUTH_TYPE_USER,
                    hubAdminPermission,
                    collections
            );
        } catch (InputValidationException e) {
            errors.put("Permissions", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
        }

        // These are exactly the types whose password submit kept. Passwords for the other types
        // were already nulled and are not checked.
        if( userType==AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD || (userType == AuthenticationEntity.AUTH_TYPE_USER && !externalIdentities)) {
            List<WebMessage> passwordErrors = service.checkPassword(password);
            if (passwordErrors.size() > 0) {
                // Each message is prefixed with ", ", and substring(2) strips the leading
                // separator. For example, messages "too short" and "needs a digit" build ", too
                // short, needs a digit", which becomes "too short, needs a digit". The size check
                // guarantees at least two characters to strip.
                StringBuffer pwdError = new StringBuffer();
                for (WebMessage error : passwordErrors) {
                    pwdError.append(", ").append(localize(error));
                }
                errors.put("Password", new WebMessage(new SimpleDisplayableMessage(pwdError.substring(2)), WebMessage.ERROR));
            }
        }
    }
}
