/*
 * Exposes the hub's users and API clients as a REST collection: GET reads one identifier or all
 * entities, and PUT, PATCH and POST take a batch of user objects. Each write verb follows the same
 * path. It loads every collection name, then parses and validates each JSON object into a UserData
 * keyed by user name. It then hands the batch to replaceOrCreateUsers, updateUsers or createUsers,
 * which expand roles across all collections, call UserService and read the touched users back
 * through dispatchGetOnRange for the response body. Every step records its outcome in an Audit, or
 * an Audits list, attached to the request.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collection resource for Intelligent Advisor Hub users {@code users}
 */
public class UsersV12_2_6 extends CollectionResource {

    private static final Logger                        LOG        = LogManager.getLogger(UsersV12_2_6.class);

    /**
     * Used as both the resource name and the URI name in the descriptor.
     */
    static final String                                USERS      = "users";

    /**
     * The element descriptor UserV12_2_6.DESCRIPTOR is also what getUsersFromRequest passes to
     * request.getRequestObjects to parse request bodies; only these four methods are allowed on
     * the collection.
     */
    static final CollectionResourceDescriptor          DESCRIPTOR = new CollectionResourceDescriptor(
        USERS, USERS, "Intelligent Advisor Hub user management", UserV12_2_6.DESCRIPTOR,
        EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST));

    /**
     * Both services are fetched from the locator once per resource instance and shared by every
     * method below.
     */
    private final UserService                          userService        =
    ServiceLocator.getInstance().getUserService();
    private final HubCollectionService                 collectionService  =
    ServiceLocator.getInstance().getHubCollectionService();

    /**
     * Hub feature set read once at construction; validateCollections passes it to
     * UsersV12_2_10.isForbiddenRole for each requested role.
     */
    private final HubFeatureSet features;

    /**
     * The final features field must be assigned, so a HubRuntimeException from the config service
     * is rethrown unchecked and construction fails instead of continuing.
     */
    public UsersV12_2_6(final String uriName, final Resource parent) {
        super(uriName, parent);
        try {
            this.features = ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
        } catch (HubRuntimeException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Resolves one identifier to a UserV12_2_6 resource. The permission check runs before any
     * lookup, so a caller without VIEW_USER_DETAILS gets a 403 whether or not the identifier
     * exists. A null return covers three cases: no such entity, an ApiClient with an associated
     * data service, and a HubPermissionException from the lookup.
     */
    public Resource getSubResourceInstance(final String identifier, final RESTRequest request) {

        final Audit audit = new Audit(
            String.format("Read user '%s'", identifier),
            String.format("Cannot read user '%s'", identifier),
            AuditObjectType.USER, AuditOperation.READ);
        // The audit is attached to the request before the permission context is read, so every
        // later success or failure is recorded on it.
        request.setAudit(audit);
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);

        // The audit starts as a user read and is relabelled as an API client read when
        // Audit.isUser rejects the identifier.
        if (!Audit.isUser(identifier)) {
            audit.overrideMessages(
                    String.format("Read API client '%s'", identifier),
                    String.format("Cannot read API client '%s'", identifier),
                    AuditObjectType.API_CLIENT);
        }

        final SecuredOperation op = SecuredOperation.VIEW_USER_DETAILS;
        // Forbidden if user does not have permission
        if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op)) {
            // The audit is marked as a permission failure before throwing, because the exception
            // leaves this method.
            audit.setFailNoPermission();
            throw new RESTForbiddenException(
                request.localize(new LocalizableMessage("You do not have permission to view the user '{0}'.", identifier)));
        }
        try {
            final AuthenticationEntity auth = userService.getAuthEntity(identifier, ctx);
            // Because && binds tighter than ||, this reads as null OR (ApiClient with an
            // associated data service); both cases are reported the same way as a missing entity.
            if (auth == null || auth instanceof ApiClient && ((ApiClient) auth).hasAssociatedDataService()) {
                return null;
            } else {
                final UserV12_2_6 userResource = new UserV12_2_6(this, auth);
                // The audit records the ID from Audit.getAuthenticationID only once the resource
                // object exists.
                audit.setSuccess(Audit.getAuthenticationID(identifier));
                return userResource;
            }

        } catch (final HubPermissionException e) {
            // A permission failure during lookup is audited but answered with null, like a missing
            // entity, rather than with a 403.
            audit.setFail(e);
            return null;
        } catch (final Exception e) {
            // Any other failure is audited, logged and converted through request.getRESTException,
            // so it leaves as a REST error.
            audit.setFail(e);
            LOG.error("Error reading user", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * Wraps each entity returned by getAuthEntitiesAll(true, false, ctx) in a UserV12_2_6, in the
     * order the service returns them; access control here rests on the ctx passed to the service
     * call.
     */
    @Override
    public ArrayList<Resource> getAllCollectionInstances(final RESTRequest request) {
        final Audit audit = new Audit("Read all users and API clients", "Cannot read all users and API clients", AuditObjectType.USER, AuditOperation.READ);
        request.setAudit(audit);
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);

        try {
            final ArrayList<Resource> instances = new ArrayList<>();
            for (final AuthenticationEntity auth : userService.getAuthEntitiesAll(true, false, ctx)) {
                instances.add(new UserV12_2_6(this, auth));
            }
            // Success is recorded only after every entity has been wrapped.
            audit.setSuccess();
            return instances;
        } catch (final HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (final Exception e) {
            throw request.getRESTException(e);
        }
    }

    /**
     * The collection resource itself carries no property values: every property reads as null.
     */
    protected Object getPropertyValue(Property property, RESTRequest request) {
        return null;
    }

    /**
     * No property of the collection is hidden.
     */
    protected boolean hideProperty(Property property) {
        return false;
    }

    /**
     * PUT replaces existing users and creates missing ones. All objects are parsed and validated
     * before any write, so a bad object aborts the whole batch with nothing changed. A failure
     * during the writes stops the loop and leaves earlier writes in place.
     */
    protected void dispatchPut(RESTRequest request) {
        Audits audits = new Audits();
        request.setAudit(audits);
        // Batch-level audit with an empty success message; it carries failures that occur before
        // any per-user audit has been added.
        Audit audit = audits.add(new Audit("", "Cannot create or replace users or API clients", AuditObjectType.USER, AuditOperation.UPDATE));
        LOG.debug("PUT called for UsersV1");

        try {
            final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);

            // Collection names are loaded first because both parsing (role validation) and the
            // writes (role expansion) need the full set.
            Set<String> collectionSet = getAllCollectionNames(audit);

            // extract the users from the request
            Map<String, UserData> users = getUsersFromRequest(collectionSet, request);

            replaceOrCreateUsers(users, request, collectionSet, audits);

        } catch (HubPermissionException e) {
            // Only permission failures are written to an audit here; other exceptions are logged
            // and converted without touching it.
            audits.current().setFail(e);
            LOG.error("Error upserting users", e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOG.error("Error upserting users", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * PATCH runs the same parsing as PUT but hands the batch to updateUsers, which requires every
     * user to exist and changes only the fields supplied.
     */
    protected void dispatchPatch(RESTRequest request) {
        Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit("", "Cannot update users or API clients", AuditObjectType.USER, AuditOperation.UPDATE));
        LOG.debug("PATCH called for UsersV1");

        try {
            final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);

            Set<String> collectionSet = getAllCollectionNames(audit);

            // extract the users from the request
            Map<String, UserData> users = getUsersFromRequest(collectionSet, request);

            updateUsers(users, request, collectionSet, audits);

        } catch (HubPermissionException e) {
            audits.current().setFail(e);
            LOG.error("Error upserting users", e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOG.error("Error upserting users", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * POST creates only. createUsers answers 409 if any named user already exists, and it checks
     * this before creating any of them.
     */
    protected final void dispatchPost(RESTRequest request) {
        Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit("", "Cannot create users or API clients", AuditObjectType.USER, AuditOperation.CREATE));
        LOG.debug("POST called for UsersV1");

        try {
            final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);

            Set<String> collectionSet = getAllCollectionNames(audit);

            // extract the users from the request
            Map<String, UserData> users = getUsersFromRequest(collectionSet, request);

            createUsers(users, request, collectionSet, audits);

        } catch (HubPermissionException e) {
            audits.current().setFail(e);
            LOG.error("Error creating users", e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOG.error("Error creating users", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * Lists all collections with the internal system permission context, so the set does not
     * depend on the caller's own rights. A permission failure is recorded on the given audit and
     * rethrown as a HubRuntimeException, which the dispatch methods' generic catch turns into a
     * REST error.
     */
    private Set<String> getAllCollectionNames(Audit audit) throws HubRuntimeException {
        try {
            List<HubCollection> allCollections = collectionService.getAllCollections(false, PermissionContext.getInternalSystemPermissionContext());
            // Sized to the collection count; only names are kept, since the later steps match on
            // collection name.
            Set<String> collectionSet = new HashSet<>(allCollections.size());
            for(HubCollection c : allCollections) {
                collectionSet.add(c.getName());
            }
            return collectionSet;
        } catch (HubPermissionException e) {
            audit.setFail(e);
            throw new HubRuntimeException("Error getting all collections", e);
        }
    }

    /**
     * The LinkedHashMap keeps request order, which is then the order of writes, of per-user audits
     * and of the IDs read back for the response. Keys are normalised user names, so two objects
     * whose names normalise to the same value are rejected as duplicates with a 400. JSON errors
     * raised while reading or parsing, including a missing userName, become a 400.
     */
    private Map<String, UserData> getUsersFromRequest(Set<String> collectionSet, RESTRequest request) throws RESTBadRequestException, InputValidationException {
        Map<String, UserData> users = new LinkedHashMap<>();
        try {
            List<JSONObject> userObjects = request.getRequestObjects(UserV12_2_6.DESCRIPTOR);
            for (int i = 0; i < userObjects.size(); i++) {
                UserData user = getUserFromJSON(userObjects.get(i), collectionSet, request);
                if(user != null) {
                    if (users.containsKey(user.userName))
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Duplicate User with UserName '{0}' in request.", user.userName)));
                    users.put(user.userName, user);
                }
            }
        } catch (JSONException e) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error getting JSON from request: {0}", e.getMessage())));
        }
        return users;
    }

    /**
     * Builds one UserData, validating fields in a fixed order: userName, email, fullName,
     * password, the three flags, status, collections, then cross-property rules. The first invalid
     * field throws, usually a 400; a forbidden role gives a 403 and a service failure during the
     * password check gives a 500. Only userName is mandatory; every other field stays null when
     * absent, which later tells each write path to default it or leave it unchanged.
     */
    private UserData getUserFromJSON(JSONObject userJ, Set<String> collectionSet, RESTRequest request) throws InputValidationException {

        // userName is mandatory
        String userName = User.normaliseUserName(userJ.getString("userName"));

        // validate userName
        try {
            // Validation runs on the normalised name, which is also the name stored and used for
            // all later lookups.
            User.validateUserName(userName);
        } catch (InputValidationException e) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("UserName '{0}' is not valid: {1}",
                    userName, e.getLocalizedMessage())));
        }

        UserData user = new UserData();
        user.userName = userName;

        // email is optional
        if (userJ.has("email")) {
            // Email is validated only when the key is present, so an absent email skips
            // validateEmail entirely.
            user.email = userJ.optString("email", null);
            //validate email
            try {
                userService.validateEmail(user.email);
            } catch (InputValidationException e) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Email of user '{0}' is not valid: {1}",
                        user.userName, e.getLocalizedMessage())));
            }
        }

        // fullName is optional
        if (userJ.has("fullName")) {
            // Full name is read with getString, so a present fullName must be a string before
            // validateFullName runs.
            user.fullName = userJ.getString("fullName");
            //validate fullName
            try {
                User.validateFullName(user.fullName);
            } catch (InputValidationException e) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("FullName of user '{0}' is not valid: '{1}'",
                        user.userName, e.getLocalizedMessage())));
            }
        }

        // password is optional
        AuthenticationEntity existingUser = null;
        // Records whether the name already exists; this decides the password policy and feeds
        // validatePermissions.
        boolean userExists = false;

        try {
            // The lookup uses the caller's permission context and runs even without a password,
            // because the existing entity also supplies default flags for the cross-property check
            // below.
            existingUser = userService.getAuthEntity(user.userName, OPAHubRESTServlet.getPermissionContext(request));
            if(existingUser != null) {
                userExists = true;
            }

            if (userJ.has("password")) {
                user.password = userJ.getString("password");
                List<WebMessage> pwdErrors;
                if(userExists) {
                    // An existing entity is checked against its own password rules through the
                    // three-argument overload; a new user uses the single-argument check.
                    pwdErrors = userService.checkPassword(existingUser, user.password, false);
                } else {
                    pwdErrors = userService.checkPassword(user.password);
                }
                if (!pwdErrors.isEmpty()) {
                    // Each error is prefixed with ", " and substring(2) drops the first prefix;
                    // for errors "a" and "b" the builder holds ", a, b" and the message gets "a,
                    // b".
                    StringBuilder b = new StringBuilder();
                    for (WebMessage error : pwdErrors) {
                        b.append(", ").append(request.localize(error));
                    }
                    throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("Password of user '{0}' is not valid: {1}",
                            user.userName, b.substring(2))
                    )));
                }
            }
        } catch (HubPermissionException e) {
            // Permission failures are converted as they are; any other HubRuntimeException from
            // the lookup or the password check becomes a 500 naming the user.
            throw request.getRESTException(e);
        } catch (HubRuntimeException e) {
            throw new RESTInternalServerException(request.localize(new LocalizableMessage("Error checking password for user '{0}': {1}", user.userName, e.getLocalizedMessage())));
        }

        // integrationUser is optional
        if (userJ.has("integrationUser")) {
            try {
                // getBoolean throws JSONException on a non-boolean value, which the catch turns
                // into a 400 for this field; the same pattern is used for hubAdmin and
                // determinationsApi.
                user.integrationUser = userJ.getBoolean("integrationUser");
            } catch (JSONException e) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("integrationUser value of user {0} should be true or false if provided", user.userName)));
            }
        }

        // hubAdmin is optional
        if (userJ.has("hubAdmin")) {
            try {
                user.hubAdmin = userJ.getBoolean("hubAdmin");
            } catch (JSONException e) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("hubAdmin value of user {0} should be true or false if provided", user.userName)));
            }
        }

        // determinationsApi is optional
        if (userJ.has("determinationsApi")) {
            try {
                user.determinationsApi = userJ.getBoolean("determinationsApi");
            } catch (JSONException e) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("determinationsApi value of user {0} should be true or false if provided", user.userName)));
            }

        }

        // status is optional
        if (userJ.has("status")) {
            try {
                String status = userJ.getString("status");
                // The match is case-sensitive: "Enabled" maps to 0 and "Disabled" to 1. Any other
                // string is thrown as a JSONException so that the same catch produces the single
                // 400 naming both allowed values; a non-string status also lands there.
                switch (status) {
                    case "Enabled":
                        user.status = 0;
                        break;
                    case "Disabled":
                        user.status = 1;
                        break;
                    default:
                        throw new JSONException("Invalid status value");
                }
            } catch (JSONException ex) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("status value of user {0} should be '{1}' or '{2}' if provided",
                        user.userName, "Enabled", "Disabled")));
            }
        }

        // Each entry is expected as an object with name and roles. Entries missing either key, and
        // entries with an empty roles array, are skipped silently. The TreeMap orders collections
        // by name, and a repeated name overwrites the earlier entry. An element that is not a
        // JSONObject fails the cast, and the resulting exception is not a JSONException, so it
        // reaches the dispatch method's generic catch.
        JSONArray collectionsArr = userJ.optJSONArray("collections");
        if (collectionsArr != null) {
            SortedMap<String, List<String>> collections = new TreeMap<>();
            for (Object collObj : collectionsArr) {
                JSONObject nameRolesObj = (JSONObject) collObj;
                String collName = nameRolesObj.optString("name", null);
                JSONArray roleArr = nameRolesObj.optJSONArray("roles");
                if (collName != null && roleArr != null) {
                    List<String> roles = new ArrayList<>(roleArr.length());
                    for (int j = 0; j < roleArr.length(); j++) {
                        String role = roleArr.getString(j);
                        roles.add(role);
                    }
                    if (!roles.isEmpty()) {
                        collections.put(collName, roles);
                    }
                }
            }
            // Replaces the raw display texts with validated internal role names; an unknown
            // collection or role aborts the whole request here.
            user.collectionRoles = validateCollections(user.userName, collections, collectionSet, request);

        }

        //Perform cross-property validation
        try {

            // Flags not supplied fall back to the existing entity, or to false for a new name. An
            // existing entity whose type is not AUTH_TYPE_USER counts as an integration user. For
            // example, a PATCH sending only hubAdmin true for an existing API client checks
            // integrationUser true and hubAdmin true.
            boolean integrationUser = user.integrationUser != null ? user.integrationUser :
                    (existingUser != null ? existingUser.getType() != AuthenticationEntity.AUTH_TYPE_USER : false); // 0 = user
            boolean hubAdmin = user.hubAdmin != null ? user.hubAdmin :
                    (existingUser != null ? existingUser.isHubAdmin() : false);

            // An empty TreeMap stands in for absent collections, so validatePermissions always
            // receives a map.
            userService.validatePermissions(userExists, integrationUser, hubAdmin, user.collectionRoles != null ? user.collectionRoles : new TreeMap<>());
        } catch (InputValidationException e) {
            // A rule violation is reported as a 400 naming the user; any other exception is
            // converted through request.getRESTException.
            throw request.getRESTException(new RESTBadRequestException(request.localize(
                    new LocalizableMessage("The user {0} has invalid collections values: {1}", user.userName, e.getLocalizedMessage()))));
        } catch (Exception e) {
            throw request.getRESTException(e);
        }

        return user;
    }

    /**
     * Every collection name must be in collectionSet, otherwise 400. Each role text is mapped with
     * Role.getRoleFromDisplayText. A forbidden role gives a 403, and this check comes first, so a
     * role that is both forbidden and reserved is reported as forbidden. A role is accepted only
     * if it maps to a name other than "Web Service API" or "Hub Admin" with positive
     * Role.bitsForRole; anything else is a 400. Those two roles therefore come only from the
     * determinationsApi and hubAdmin flags.
     */
    private SortedMap<String, List<String>> validateCollections(String userName, Map<String, List<String>> collections, Set<String> collectionSet, RESTRequest request) throws InputValidationException {
        SortedMap<String, List<String>> validatedCollections = new TreeMap<>();
        for (String collName : collections.keySet()) {
            if (collectionSet.contains(collName)) {
                List<String> collectionRoles = collections.get(collName);
                List<String> validatedRoles = new ArrayList<>(collectionRoles.size());
                for (String roleText : collectionRoles) {
                    String roleName = Role.getRoleFromDisplayText(roleText);
                    if(roleName != null && UsersV12_2_10.isForbiddenRole(features, roleName)){
                        throw new RESTForbiddenException(request.localize(
                                new LocalizableMessage("Role '{0}' for Collection '{1}', User '{2}' is forbidden.", roleText, collName, userName)));
                    } else if (roleName != null && !roleName.equals("Web Service API") && !roleName.equals("Hub Admin") &&
                            Role.bitsForRole(roleName) > 0) {
                        validatedRoles.add(roleName);
                    } else {
                        throw new RESTBadRequestException(request.localize(
                                new LocalizableMessage("Role '{0}' for Collection '{1}', User '{2}' does not exist.", roleText, collName, userName)));
                    }
                }
                // A collection is stored only if it has at least one validated role.
                if(!validatedRoles.isEmpty()) {
                    validatedCollections.put(collName, validatedRoles);
                }
            } else {
                throw new RESTBadRequestException(
                    request.localize(new LocalizableMessage("Collection '{0}' for User '{1}' does not exist.", collName, userName)));
            }
        }
        return validatedCollections;
    }

    /**
     * Two passes over the batch. The first looks up every name and answers 409 on the first one
     * that exists, before anything is created. The second creates each user in order, sets its
     * status and records a per-user audit. Then the response code is set to 201 and the created
     * users are read back.
     */
    private void createUsers(Map<String, UserData> users, RESTRequest request, Set<String> collectionSet, Audits audits) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        // check whether any of them already exist
        for (UserData userD : users.values()) {
            AuthenticationEntity auth = userService.getAuthEntity(userD.userName, ctx);
            if(auth != null) {
                throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("User {0} already exists", userD.userName))));
            }
        }


        ArrayList<String> ids = new ArrayList<>(users.size());
        for (UserData userD : users.values()) {
            Audit audit = audits.add(new Audit(String.format("Created user '%s'", userD.userName),
                    String.format("Cannot create user '%s'", userD.userName),
                    AuditObjectType.USER, AuditOperation.CREATE));
            // Details are captured before role expansion and with update false, so they show the
            // roles as requested and never include the password.
            audit.overrideDetails(createAuditMap(userD, false));

            // Absent flags mean false, and an absent status means 0, the value parsed from
            // "Enabled".
            boolean hubAdmin = userD.hubAdmin != null && userD.hubAdmin;
            boolean integrationUser = userD.integrationUser != null && userD.integrationUser;
            boolean determinationsApi = userD.determinationsApi != null && userD.determinationsApi;
            int status = userD.status != null ? userD.status : 0;
            Map<String, List<String>> collectionRoles = new HashMap<>();

            // Every known collection gets an entry, an empty list when none was requested. "Web
            // Service API" is added to each list when determinationsApi is true and removed
            // otherwise. With collections A and B, a request of A:[r] and determinationsApi true
            // gives A:[r, Web Service API] and B:[Web Service API]. Requested lists are changed in
            // place.
            for (String collectionName : collectionSet) {
                List<String> roleNames = userD.collectionRoles != null && userD.collectionRoles.containsKey(collectionName) ? userD.collectionRoles.get(collectionName) : new ArrayList<>();
                if (determinationsApi) {
                    roleNames.add("Web Service API");
                } else {
                    roleNames.remove("Web Service API");
                }
                collectionRoles.put(collectionName, roleNames);
            }
            // From here on, collectionRoles holds the expanded map, which is what the create calls
            // and the audits see.
            userD.collectionRoles = collectionRoles;
            try {
                // An integration user becomes an API client with a local password; fullName and
                // email are not passed on that path, and the audit is relabelled as an API client
                // creation.
                if (integrationUser) {
                    audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
                            String.format("Cannot create API client '%s'", userD.userName),
                            AuditObjectType.API_CLIENT);
                    userService.createApiClientLocalPassword(userD.userName, userD.collectionRoles, userD.password, hubAdmin, ctx);
                } else {
                    // The createUser overload is chosen by whether a password was supplied.
                    if (userD.password != null) {
                        userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, userD.password, hubAdmin, false, ctx);
                    } else {
                        userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, hubAdmin, false, ctx);
                    }
                }
                // Status is applied in a separate call after creation, for both users and API
                // clients.
                userService.changeAuthenticationEntityStatus(userD.userName, status, ctx);
                audit.setSuccess(Audit.getAuthenticationID(userD.userName));

            } catch (HubRuntimeException e) {
                // A failure stops the loop; users created earlier in this batch remain.
                throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage(
                        "Error creating user {0}: {1}", userD.userName, e.getMessage()))));
            }

            ids.add(userD.userName);
        }

        // 201 is set before the read-back, whose output becomes the response body.
        request.setResponseCode(RESTRequest.ResponseCode.CREATED);

        // A READ audit is added for the read-back. The finally block puts the Audits list back on
        // the request whatever dispatchGetOnRange does, so the write audits stay attached even if
        // the read fails.
        audits.add(new Audit("", "Cannot read updated or created users or API client", AuditObjectType.USER, AuditOperation.READ));
        try {
            dispatchGetOnRange(ids.toArray(new String[ids.size()]), request);
        } finally {
            request.setAudit(audits);
        }
    }

    /**
     * Full replacement: fields not supplied are reset to defaults (hubAdmin false, status 0, email
     * and fullName null for a User) rather than kept. Each user is looked up and either replaced
     * or created in turn; there is no upfront existence pass, so a failure partway leaves earlier
     * users changed.
     */
    private void replaceOrCreateUsers(Map<String, UserData> users, RESTRequest request, Set<String> collectionSet, Audits audits) throws Exception {
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        ArrayList<String> ids = new ArrayList<>(users.size());
        for (UserData userD : users.values()) {
            boolean hubAdmin = userD.hubAdmin != null ? userD.hubAdmin : false;
            boolean determinationsApi = userD.determinationsApi != null ? userD.determinationsApi : false;
            boolean integrationUser = userD.integrationUser != null ? userD.integrationUser : false;
            int status = userD.status != null ? userD.status : 0;
            Map<String, List<String>> collectionRoles = new HashMap<>();

            // The same per-collection expansion as in createUsers: every collection is listed and
            // "Web Service API" follows determinationsApi.
            for (String collectionName : collectionSet) {
                List<String> roleNames = userD.collectionRoles != null && userD.collectionRoles.containsKey(collectionName) ? userD.collectionRoles.get(collectionName) : new ArrayList<>();

                if (determinationsApi) {
                    roleNames.add("Web Service API");
                } else {
                    roleNames.remove("Web Service API");
                }
                collectionRoles.put(collectionName, roleNames);
            }
            userD.collectionRoles = collectionRoles;
            // The lookup comes after expansion, so both branches receive the expanded role map.
            AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
            if(user != null) {

                String name = user.getIdentifier();
                final Audit audit;
                if (user.isUser()) {
                    audit = audits.add(new Audit(String.format("Replaced user '%s'", name),
                            String.format("Cannot replace user '%s'", name), AuditObjectType.USER, AuditOperation.UPDATE));
                } else {
                    audit = audits.add(new Audit(String.format("Replaced API client '%s'", name),
                            String.format("Cannot replace API Client '%s'", name), AuditObjectType.API_CLIENT, AuditOperation.UPDATE));
                }

                // Old values are captured before the entity is modified; reversing these steps
                // would record the new values as the old ones.
                updateAudit(audit, user, userD);
                audit.setObjectID(user.getId());

                LOG.info("Replacing existing user " + user.getIdentifier());
                // Changes are made on the fetched entity object and persisted by
                // updateAuthenticationEntityByIdentifier below.
                user.setHubAdmin(hubAdmin);

                // Email and full name are assigned even when null, so a PUT without them clears
                // them; entities that are not User instances have neither.
                if (user instanceof User) {
                    ((User) user).setEmail(userD.email);
                    ((User) user).setFullName(userD.fullName);
                }
                user.setStatus(status);
                try {
                    // Order: the entity and its roles first, then the password, then the status.
                    userService.updateAuthenticationEntityByIdentifier(user.getIdentifier(), user, userD.collectionRoles, ctx);
                    // the password is not reset for entities of type 2
                    if (userD.password != null && user.getType() != AuthenticationEntity.AUTH_TYPE_CLIENT) {
                        userService.resetUserPassword(user.getIdentifier(), userD.password, false, ctx);
                    }
                    // Passes the status already set on the entity above, so the status call
                    // matches what was persisted.
                    userService.changeAuthenticationEntityStatus(user.getIdentifier(), user.getStatus(), ctx);
                    audit.setSuccess();

                } catch (HubRuntimeException e) {
                    throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage(
                            "Error replacing user {0}: {1}", userD.userName, e.getMessage()))));
                }

            } else {
                // The integrationUser flag is consulted only on this creation path; for an
                // existing entity it has no effect, so PUT does not change an entity's type.
                try {
                    Audit audit = audits.add(new Audit(String.format("Created user '%s'", userD.userName),
                            String.format("Cannot create user '%s'", userD.userName),
                            AuditObjectType.USER, AuditOperation.CREATE));
                    audit.overrideDetails(createAuditMap(userD, false));
                    if (integrationUser) {
                        audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
                                String.format("Cannot create API client '%s'", userD.userName),
                                AuditObjectType.API_CLIENT);
                        userService.createApiClientLocalPassword(userD.userName, userD.collectionRoles, userD.password, hubAdmin, ctx);
                    } else {
                        if (userD.password != null) {
                            userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, userD.password, hubAdmin, false, ctx);
                        } else {
                            userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, hubAdmin, false, ctx);
                        }
                    }
                    userService.changeAuthenticationEntityStatus(userD.userName, status, ctx);
                    audit.setSuccess(Audit.getAuthenticationID(userD.userName));

                } catch (HubRuntimeException e) {
                    throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage(
                            "Error creating user {0}: {1}", userD.userName, e.getMessage()))));
                }
            }
            ids.add(userD.userName);
        }

        // Read-back of every written user; the finally block restores the Audits list on the
        // request as in createUsers.
        audits.add(new Audit("", "Cannot read created or replaced users or API clients", AuditObjectType.USER, AuditOperation.READ));
        try {
            dispatchGetOnRange(ids.toArray(new String[ids.size()]), request);
        } finally {
            request.setAudit(audits);
        }
    }

    /**
     * PATCH semantics in two passes. The first rejects the batch with a 400 if any name is missing
     * or is an ApiClient with an associated data service, and builds each role map; nothing is
     * written until every user has passed. The second re-reads each entity and applies only the
     * supplied fields.
     */
    private void updateUsers(Map<String, UserData> users, RESTRequest request, Set<String> collectionSet, Audits audits) throws Exception {
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        for (UserData userD : users.values()) {
            AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
            if(user == null || (user instanceof ApiClient && ((ApiClient) user).hasAssociatedDataService())) {
                throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("User {0} cannot be updated because it doesn't already exist.", userD.userName))));
            }
            // An absent determinationsApi defaults to whether the entity already holds the "Web
            // Service API" role.
            boolean determinationsApi = userD.determinationsApi != null ? userD.determinationsApi : user.getPermissions().hasRole("Web Service API");
            Map<String, List<String>> collectionRoles = new HashMap<>();
            // With collections supplied, roles are expanded as in PUT and POST; without them, the
            // existing roles for every collection are copied as they are.
            if (userD.collectionRoles != null) {
                for (String collectionName : collectionSet) {
                    List<String> roleNames = userD.collectionRoles.containsKey(collectionName) ? userD.collectionRoles.get(collectionName) : new ArrayList<>();
                    if (determinationsApi) {
                        roleNames.add("Web Service API");
                    } else {
                        roleNames.remove("Web Service API");
                    }
                    collectionRoles.put(collectionName, roleNames);
                }
            } else {
                for (String collectionName : collectionSet) {
                    List<String> roleNames = new ArrayList<>(user.getPermissions().getRolesForCollection(collectionName));
                    collectionRoles.put(collectionName, roleNames);
                }
            }
            userD.collectionRoles = collectionRoles;
        }

        ArrayList<String> ids = new ArrayList<>(
        users.size());
        for (UserData userD : users.values()) {

            // The entity is fetched again for writing; the first pass has already confirmed that
            // it exists.
            AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
            String name = user.getIdentifier();
            final Audit audit;
            if (user.isUser()) {
                audit = audits.add(new Audit(String.format("Updated user '%s'", name),
                        String.format("Cannot update user '%s'", name), AuditObjectType.USER, AuditOperation.UPDATE));
            } else {
                audit = audits.add(new Audit(String.format("Updated API client '%s'", name),
                        String.format("Cannot update API Client '%s'", name), AuditObjectType.API_CLIENT, AuditOperation.UPDATE));
            }
            // The audit diff is taken before any field is changed, so old values reflect the
            // stored entity.
            updateAudit(audit, user, userD);
            audit.setObjectID(user.getId());

            LOG.info("Updating existing user " + user.getIdentifier());

            // Only non-null fields are applied, so omitted fields keep their stored values.
            if(userD.hubAdmin != null) {
                user.setHubAdmin(userD.hubAdmin);
            }

            if (user instanceof User) {
                if(userD.email != null) {
                    ((User) user).setEmail(userD.email);
                }
                if(userD.fullName != null) {
                    ((User) user).setFullName(userD.fullName);
                }
            }

            try {
                userService.updateAuthenticationEntityByIdentifier(user.getIdentifier(), user, userD.collectionRoles, ctx);
                if(userD.password != null) {
                    userService.resetUserPassword(user.getIdentifier(), userD.password, false, ctx);
                }
                // The status call is made only when a status was sent and differs from the current
                // one.
                if(userD.status != null && user.getStatus() != userD.status) {
                    userService.changeAuthenticationEntityStatus(user.getIdentifier(), userD.status, ctx);
                }
                audit.setSuccess();
            } catch (HubRuntimeException e) {
                throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage(
                        "Error updating user {0}: {1}", userD.userName, e.getMessage()))));
            }


            ids.add(userD.userName);
        }

        // Same read-back and audit restoration as in the other write paths.
        audits.add(new Audit("", "Cannot read updated users or API clients", AuditObjectType.USER, AuditOperation.READ));
        try {
            dispatchGetOnRange(ids.toArray(new String[ids.size()]), request);
        } finally {
            request.setAudit(audits);
        }

    }

    /**
     * Records the old and new values on the audit. Old values come from
     * UsersV12_2_10.createAuditMap of the entity; new values come from createAuditMap with update
     * true, which includes the password when one was sent, and the "password" key is then flagged
     * confidential. Old collections are rebuilt from the entity's collection names and roles, for
     * a User or an ApiClient. New collections are the expanded map, and
     * UsersV12_2_10.addCollectionsDifference records the difference.
     */
    private void updateAudit(Audit audit, AuthenticationEntity userEntity, UserData userD) {
        Map<String, Object> oldValues = UsersV12_2_10.createAuditMap(userEntity);
        Map<String, Object> newValues = createAuditMap(userD, true);
        audit.recordChanges(oldValues, newValues);
        audit.setConfidential("password", true);

        Map<String, List<String>> oldCollections = null;
        Map<String, List<String>> newCollections = null;
        if(userEntity != null){
            // An entity that is neither a User reporting isUser nor an ApiClient leaves
            // oldCollections null.
            if(userEntity.isUser() && userEntity instanceof User) {
                User user = (User)userEntity;
                oldCollections = new HashMap<>();
                for(String collection : user.getCollectionNames()) {
                    List<String> roles = new ArrayList<>();
                    for(String role : user.getPermissions().getRolesForCollection(collection)) {
                        roles.add(role);
                    }
                    oldCollections.put(collection, roles);
                }
            } else if(userEntity instanceof ApiClient) {
                ApiClient client = (ApiClient)userEntity;

                oldCollections = new HashMap<>();
                for(String collection : client.getCollectionNames()) {
                    List<String> roles = new ArrayList<>();
                    for(String role : client.getPermissions().getRolesForCollection(collection)) {
                        roles.add(role);
                    }
                    oldCollections.put(collection, roles);
                }
            }
        }
        if(userD != null) {
            newCollections = userD.collectionRoles;
        }
        UsersV12_2_10.addCollectionsDifference(audit, oldCollections, newCollections);
    }

    /**
     * Only non-null fields are included, so audit details show just what the request supplied.
     * integrationUser is stored as "userType" with the text "LocalAPIClient" or "User", and status
     * is converted with UsersV12_2_10.getStringUserStatus. The password is included only when
     * update is true.
     */
    private Map<String, Object> createAuditMap(UserData userD, boolean update) {
        Map <String, Object> result = new HashMap<>();
        if(userD != null) {
            if (userD.userName != null) result.put("userName", userD.userName);
            if (userD.hubAdmin != null) result.put("hubAdmin", userD.hubAdmin);
            if (userD.determinationsApi != null) result.put("determinationsApi", userD.determinationsApi);
            if (userD.integrationUser != null)
                result.put("userType", userD.integrationUser ? "LocalAPIClient" : "User");
            if (userD.email != null) result.put("email", userD.email);
            if (userD.fullName != null) result.put("fullName", userD.fullName);
            if (update && userD.password != null) result.put("password", userD.password);
            if (userD.status != null) result.put("status", UsersV12_2_10.getStringUserStatus(userD.status));
            if (userD.collectionRoles != null)
                result.put("collections", AuditDetailUtil.normalizeUserCollections(userD.collectionRoles));
        }
        return result;
    }


        /**
         * Parsed request values for one user. Boxed types let null mean "not supplied", which each
         * write path turns into a default (POST, PUT) or into "keep the stored value" (PATCH).
         */
        protected final static class UserData {
        String userName;
        Boolean hubAdmin; //optional
        Boolean determinationsApi; //optional
        Boolean integrationUser; //optional
        String email; //optional
        String fullName; //optional
        String password; //optional
        Integer status; //optional
        /**
         * After parsing, this holds validated internal role names keyed by collection name, or
         * null when none were sent; the write methods replace it with the map expanded over all
         * collections.
         */
        Map<String, List<String>> collectionRoles;

        @Override
        public String toString() {
            return "UserData { userName:" + userName + " hubAdmin:" + hubAdmin + " determinationsApi:" + determinationsApi +
                    " integrationUser:" + integrationUser + " email:" + email + " fullName:" + fullName + " password:" + password + " status:" + status;
        }
    };
}
