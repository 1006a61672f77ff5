/*
 * Serves the REST collection of users and API clients: GET lists them or resolves one by name,
 * POST creates, PUT replaces or creates, and PATCH changes only the fields sent. Each write runs
 * the same pipeline: fetch the names of all collections, parse and validate every JSON object into
 * a UserData keyed by normalised user name, write through UserService, then answer with
 * dispatchGetOnRange over the written names. A write request carries one Audits: a request-level
 * entry first, one entry per entity, then a read entry for the closing GET. Before saving, role
 * maps are widened to cover every known collection, with the "Web Service API" role added or
 * removed according to determinationsApi.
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
 * <pre>
 *
 * GET    /users
 * POST   /users
 * PUT    /users
 * PATCH  /users
 * GET    /users/APIClient1
 * GET    /users/user2
 *
 *</pre>
 */
public class UsersV12_2_10 extends CollectionResource {
  private static final Logger LOG =
      LogManager.getLogger(UsersV12_2_10.class);

  /**
   * Used as both the name and the path segment of the collection descriptor.
   */
  static final String USERS = "users";

  private static final String DESCRIPTION =
      "Manage Intelligent Advisor Hub users. This includes adding, deleting, and password management." +
      "<p>See the Permissions section of the Project Administrator Guide for information about Intelligent Advisor Hub users.</p>";
  /**
   * Elements are described by UserV12_2_10.DESCRIPTOR, so request bodies are parsed against the
   * single-user schema. DELETE is not in the method set accepted on the collection itself.
   */
  static final CollectionResourceDescriptor DESCRIPTOR =
      new CollectionResourceDescriptor(USERS, USERS, DESCRIPTION, UserV12_2_10.DESCRIPTOR,
                                       EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT,
                                                  RESTRequest.Method.PATCH, RESTRequest.Method.POST));

  /**
   * Both services are looked up once, when the resource is constructed, and are shared by every
   * request method on this instance.
   */
  private final UserService userService = ServiceLocator.getInstance().getUserService();
  private final HubCollectionService collectionService =
      ServiceLocator.getInstance().getHubCollectionService();

  /**
   * Read once in the constructor and passed to isForbiddenRole for each role that
   * validateCollections checks.
   */
  private final HubFeatureSet features;

  /**
   * Public constructor for dynamic instantiation.
   *
   * @param name resource name
   * @param parent parent resource
   */
  @SuppressWarnings("javadoc")
  public UsersV12_2_10(final String name, Resource parent) {
    super(name, parent);

    // A failure to read the feature set is wrapped in an unchecked RuntimeException, so
    // constructing the resource fails outright rather than yielding an instance without features.
    try {
      features = ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
    } catch (final HubRuntimeException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  protected CollectionResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * Anything other than a user is audited as an API client. An API client with an associated data
   * service is reported as not found (null), as is an unknown name. Any other failure to load is
   * recorded on the audit and reported as an error.
   */
  @Override
  public Resource getSubResourceInstance(final String identifier, final RESTRequest request) {
    // The audit is attached before the permission check so that a refused read is still recorded.
    final Audit audit = new Audit(String.format("Read user '%s'", identifier),
        String.format("Cannot read user '%s'", identifier), AuditObjectType.USER, AuditOperation.READ);
    request.setAudit(audit);

    // Chosen from the identifier alone, before anything is loaded, so the message and object type
    // are set even when the load later fails or finds nothing.
    if (!Audit.isUser(identifier)) {
      audit.overrideMessages(String.format("Read API client '%s'", identifier),
          String.format("Cannot read API client '%s'", identifier), AuditObjectType.API_CLIENT);
    }

    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);

    final SecuredOperation op = SecuredOperation.VIEW_USER_DETAILS;
    // The permission is checked up front; a caller without VIEW_USER_DETAILS gets 403 whether or
    // not the name exists.
    if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op)) {
      audit.setFailNoPermission();
      throw new RESTForbiddenException(
          request.localize(new LocalizableMessage("You do not have permission to view the user '{0}'.", identifier)));
    }

    try {
      final AuthenticationEntity auth = userService.getAuthEntity(identifier, ctx);
      // The && binds tighter than ||, so null is returned for an unknown name or for an API client
      // that has an associated data service; ordinary API clients are wrapped like users.
      if (auth == null || auth instanceof ApiClient && ((ApiClient) auth).hasAssociatedDataService()) {
        return null;
      }
      final UserV12_2_10 userResource = new UserV12_2_10(this, auth);
      // Success is recorded only once the resource exists, so a not-found result leaves the audit
      // without a success mark.
      audit.setSuccess(Audit.getAuthenticationID(identifier));
      return userResource;
    } catch (final HubPermissionException e) {
      // this should never be thrown because we have to have permissions to get to this point
      audit.setFail(e);
      return null;
    } catch (final Exception e) {
      audit.setFail(e);
      LOG.error("Error reading user", e);
      // Converted through the request so the framework chooses the HTTP status for the failure.
      throw request.getRESTException(e);
    }
  }

  @Override
  public ArrayList<Resource> getAllCollectionInstances(final RESTRequest request) {
    final Audit audit = new Audit("Read all users and API clients", "Cannot read all users and API clients",
        AuditObjectType.USER, AuditOperation.READ);
    request.setAudit(audit);

    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);

    try {
      final ArrayList<Resource> instances = new ArrayList<>();
      for (final AuthenticationEntity auth : userService.getAuthEntitiesAll(true, false, ctx)) {
        instances.add(new UserV12_2_10(this, auth));
      }
      audit.setSuccess();
      return instances;
    } catch (final HubPermissionException ex) {
      audit.setFail(ex);
      throw request.getRESTException(ex);
    } catch (final Exception e) {
      // Failures other than permission errors are converted without being recorded on the audit.
      throw request.getRESTException(e);
    }
  }

  /**
   * The collection itself exposes no property values; everything shown comes from the element
   * resources.
   */
  @Override
  protected Object getPropertyValue(final Property property, final RESTRequest request) {
    return null;
  }

  @Override
  protected boolean hideProperty(final Property property) {
    return false;
  }

  @Override
  protected void dispatchPut(final RESTRequest request) {
    final Audits audits = new Audits();
    request.setAudit(audits);
    // This first entry has an empty success message and stands for the request as a whole;
    // per-entity entries are appended behind it by replaceOrCreateUsers.
    final Audit audit = audits.add(new Audit("", "Cannot create or replace users or API clients",
        AuditObjectType.USER, AuditOperation.UPDATE));
    LOG.debug("PUT called for UsersV12_2_10");
    try {
      final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);

      // Collection names are needed before parsing: parsing rejects unknown collections, and the
      // writer spreads role lists across every collection.
      final Set<String> collectionSet = getAllCollectionNames(audit);
      final Map<String, UserData> users = getUsersFromRequest(collectionSet, request);
      replaceOrCreateUsers(users, request, collectionSet, audits);
    } catch (final HubPermissionException e) {
      // A permission failure is recorded on whichever audit is current at that moment, which can
      // be a per-entity entry added after the first one.
      audits.current().setFail(e);
      LOG.error("Error upserting users", e);
      throw request.getRESTException(e);
    } catch (final Exception e) {
      LOG.error("Error upserting users", e);
      throw request.getRESTException(e);
    }
  }

  @Override
  protected void dispatchPatch(final RESTRequest request) {
    final Audits audits = new Audits();
    request.setAudit(audits);
    final Audit audit = audits.add(new Audit("", "Cannot update users or API clients", AuditObjectType.USER,
        AuditOperation.UPDATE));
    LOG.debug("PATCH called for UsersV12_2_10");
    try {
      final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);

      final Set<String> collectionSet = getAllCollectionNames(audit);
      final Map<String, UserData> users = getUsersFromRequest(collectionSet, request);
      updateUsers(users, request, collectionSet, audits);
    } catch (final HubPermissionException e) {
      audits.current().setFail(e);
      LOG.error("Error upserting users", e);
      throw request.getRESTException(e);
    } catch (final Exception e) {
      LOG.error("Error upserting users", e);
      throw request.getRESTException(e);
    }
  }

  @Override
  protected final void dispatchPost(final RESTRequest request) {
    final Audits audits = new Audits();
    request.setAudit(audits);
    final Audit audit = audits.add(new Audit("", "Cannot create users or API clients", AuditObjectType.USER,
        AuditOperation.CREATE));
    LOG.debug("POST called for UsersV12_2_10");
    try {
      final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);

      final Set<String> collectionSet = getAllCollectionNames(audit);
      final Map<String, UserData> users = getUsersFromRequest(collectionSet, request);
      createUsers(users, request, collectionSet, audits);
    } catch (final HubPermissionException ex) {
      audits.current().setFail(ex);
      LOG.error("Error creating users", ex);
      throw request.getRESTException(ex);
    } catch (final Exception e) {
      LOG.error("Error creating users", e);
      throw request.getRESTException(e);
    }
  }

  /**
   * Uses the internal system permission context, so the set holds every collection regardless of
   * what the caller may see. A permission failure is recorded on the given audit and rethrown as a
   * HubRuntimeException.
   */
  private Set<String> getAllCollectionNames(final Audit audit) throws HubRuntimeException {
    try {
      final List<HubCollection> allCollections =
          collectionService.getAllCollections(false, PermissionContext.getInternalSystemPermissionContext());
      final Set<String> collectionSet = new HashSet<>(allCollections.size());
      for (final HubCollection c : allCollections) {
        collectionSet.add(c.getName());
      }
      return collectionSet;
    } catch (final HubPermissionException e) {
      audit.setFail(e);
      throw new HubRuntimeException("Error getting all collections", e);
    }
  }

  /**
   * Parses the body against the single-user descriptor and validates each object through
   * getUserFromJSON. The LinkedHashMap keeps body order, so writes and the final GET follow the
   * order of the request.
   */
  private Map<String, UserData> getUsersFromRequest(final Set<String> collectionSet, final RESTRequest request)
      throws RESTBadRequestException, InputValidationException {
    final Map<String, UserData> users = new LinkedHashMap<>();
    try {
      final List<JSONObject> userObjects = request.getRequestObjects(UserV12_2_10.DESCRIPTOR);
      for (int i = 0; i < userObjects.size(); i++) {
        final UserData user = getUserFromJSON(userObjects.get(i), collectionSet, request);
        if (user != null) {
          // Names are compared after normalisation, so two objects whose names normalise to the
          // same value are rejected as duplicates with 400.
          if (users.containsKey(user.userName)) {
            throw new RESTBadRequestException(
                request.localize(
                    new LocalizableMessage("Duplicate User with UserName '{0}' in request.", user.userName)));
          }
          users.put(user.userName, user);
        }
      }
      return users;
    } catch (final JSONException e) {
      // Malformed JSON becomes a 400 that carries the parser's message.
      throw new RESTBadRequestException(
          request.localize(new LocalizableMessage("Error getting JSON from request: {0}", e.getMessage())));
    }
  }

  /**
   * Builds a UserData in which a null field means the key was absent, so PATCH can tell "not sent"
   * apart from a value. Validation stops at the first problem and throws a REST exception carrying
   * a localized message. An existing entity, looked up with the caller's permission context,
   * supplies the password rules and the fallbacks for type and admin flag in the final permission
   * check.
   */
  private UserData getUserFromJSON(final JSONObject userJ, final Set<String> collectionSet, final RESTRequest request)
      throws InputValidationException {
    // The name is normalised before validation, so the validated value and the map key are the
    // normalised form.
    final String userName = User.normaliseUserName(userJ.getString("userName"));
    try {
      User.validateUserName(userName);
    } catch (final InputValidationException e) {
      throw new RESTBadRequestException(request.localize(
          new LocalizableMessage("UserName '{0}' is not valid: {1}", userName, e.getLocalizedMessage())));
    }

    final UserData user = new UserData();
    user.userName = userName;

    // Email and full name are validated only when their keys are present; when absent they stay
    // null.
    if (userJ.has("email")) {
      user.email = userJ.optString("email", null);
      try {
        userService.validateEmail(user.email);
      } catch (final InputValidationException e) {
        throw new RESTBadRequestException(request.localize(
            new LocalizableMessage("Email of user '{0}' is not valid: {1}", user.userName, e.getLocalizedMessage())));
      }
    }

    if (userJ.has("fullName")) {
      user.fullName = userJ.getString("fullName");
      try {
        User.validateFullName(user.fullName);
      } catch (final InputValidationException e) {
        throw new RESTBadRequestException(request.localize(new LocalizableMessage(
            "FullName of user '{0}' is not valid: '{1}'", user.userName, e.getLocalizedMessage())));
      }
    }

    // userExists and existingUser are set inside the try because the lookup may throw the
    // permission and runtime exceptions handled below.
    AuthenticationEntity existingUser = null;
    boolean userExists = false;
    try {
      existingUser = userService.getAuthEntity(user.userName, OPAHubRESTServlet.getPermissionContext(request));
      if (existingUser != null) {
        userExists = true;
      }

      if (userJ.has("password")) {
        user.password = userJ.getString("password");
        final List<WebMessage> pwdErrors;
        // An existing entity's password is checked against that entity with the flag false; a new
        // user's password is checked against the general rules only.
        if (userExists) {
          pwdErrors = userService.checkPassword(existingUser, user.password, false);
        } else {
          pwdErrors = userService.checkPassword(user.password);
        }
        if (!pwdErrors.isEmpty()) {
          // Each error is prefixed with ", " and substring(2) removes the first prefix; for errors
          // "too short" and "no digit" the text becomes "too short, no digit". The list is
          // non-empty here, so the substring is always in range.
          final StringBuilder b = new StringBuilder();
          for (final WebMessage error : pwdErrors) {
            b.append(", ").append(request.localize(error));
          }
          throw request.getRESTException(new RESTBadRequestException(request.localize(
              new LocalizableMessage("Password of user '{0}' is not valid: {1}", user.userName, b.substring(2)))));
        }
      }
    } catch (final HubPermissionException e) {
      throw request.getRESTException(e);
    } catch (final HubRuntimeException e) {
      // A service failure during lookup or password checking is reported as 500, not 400, since
      // the input may be valid.
      throw new RESTInternalServerException(request.localize(
          new LocalizableMessage("Error checking password for user '{0}': {1}", user.userName, e.getLocalizedMessage())));
    }

    // An unknown type name and a non-string value both map to the same 400 message.
    if (userJ.has("userType")) {
      try {
        user.userType = UserV12_2_10.getUserType(userJ.getString("userType"));
      } catch (final IllegalArgumentException e) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("userType value of user {0} is not valid", user.userName)));
      } catch (final JSONException e) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("userType value of user {0} is not valid", user.userName)));
      }
    }

    if (userJ.has("hubAdmin")) {
      try {
        user.hubAdmin = userJ.getBoolean("hubAdmin");
      } catch (final JSONException e) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("hubAdmin value of user {0} should be true or false if provided", user.userName)));
      }
    }

    if (userJ.has("determinationsApi")) {
      try {
        user.determinationsApi = userJ.getBoolean("determinationsApi");
      } catch (final JSONException e) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("determinationsApi value of user {0} should be true or false if provided", user.userName)));
      }
    }

    if (userJ.has("status")) {
      try {
        final String status = userJ.getString("status");
        // Matching is exact and case-sensitive: only "Enabled" (0) and "Disabled" (1) are
        // accepted, so any other text is rejected.
        switch (status) {
          case "Enabled":
            user.status = 0;
            break;

          case "Disabled":
            user.status = 1;
            break;

          default:
            // Throwing JSONException here sends the bad value to the same catch as a non-string
            // value, so both give one message.
            throw new JSONException("Invalid status value");
        }
      } catch (final JSONException ex) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("status value of user {0} should be '{1}' or '{2}' if provided",
                                                    user.userName, "Enabled", "Disabled")));
      }
    }

    // Entries lacking a name or a roles array are skipped without error, and entries whose role
    // array is empty are dropped. The TreeMap sorts by collection name, and a name repeated in the
    // array keeps its last roles.
    final JSONArray collectionsArr = userJ.optJSONArray("collections");
    if (collectionsArr != null) {
      final SortedMap<String, List<String>> collections = new TreeMap<>();
      for (final Object collObj : collectionsArr) {
        final JSONObject nameRolesObj = (JSONObject) collObj;
        final String collName = nameRolesObj.optString("name", null);
        final JSONArray roleArr = nameRolesObj.optJSONArray("roles");
        if (collName != null && roleArr != null) {
          final List<String> roles = new ArrayList<>(roleArr.length());
          for (int j = 0; j < roleArr.length(); j++) {
            final String role = roleArr.getString(j);
            roles.add(role);
          }
          if (!roles.isEmpty()) {
            collections.put(collName, roles);
          }
        }
      }
      // Only set when the key is present, so a null collectionRoles later means "collections not
      // sent".
      user.collectionRoles = validateCollections(user.userName, collections, collectionSet, request);
    }

    // The effective type and admin flag come from the request when given, else from the existing
    // entity, else default to a user that is not an admin. A userType other than 0 counts as an
    // API client.
    try {
      boolean apiClient = false;
      if (user.userType != null) {
        apiClient = user.userType.intValue() != 0;
      } else if (existingUser != null) {
        apiClient = !existingUser.isUser();
      }
      final boolean hubAdmin;
      if (user.hubAdmin != null) {
        hubAdmin = user.hubAdmin;
      } else {
        hubAdmin = existingUser != null ? existingUser.isHubAdmin() : false;
      }
      // An empty map stands in when no collections were sent, so the service still validates the
      // type and admin combination.
      userService.validatePermissions(userExists, apiClient, hubAdmin,
                                      user.collectionRoles != null ? user.collectionRoles : new TreeMap<>());
      return user;
    } catch (final InputValidationException e) {
      // A rejected combination becomes 400; any other failure is converted by the request.
      throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage(
          "The user {0} has invalid collections values: {1}", user.userName, e.getLocalizedMessage()))));
    } catch (final Exception e) {
      throw request.getRESTException(e);
    }
  }

  /**
   * Returns false for every role and feature set; validateCollections calls it for each mapped
   * role before checking that the role exists.
   */
  static boolean isForbiddenRole(final HubFeatureSet features, final String role) {
    return false;
  }

  /**
   * Maps each collection's role display texts to internal role names, throwing on the first
   * problem. A collection not in collectionSet gives 400. A role gives 400 when its text maps to
   * nothing, maps to "Web Service API" or "Hub Admin", or has no permission bits. The result is
   * sorted by collection name and keeps only collections with roles left.
   */
  private SortedMap<String, List<String>> validateCollections(final String userName,
                                                              final Map<String, List<String>> collections,
                                                              final Set<String> collectionSet,
                                                              final RESTRequest request)
      throws InputValidationException {
    final SortedMap<String, List<String>> validatedCollections = new TreeMap<>();
    for (final String collName : collections.keySet()) {
      if (collectionSet.contains(collName)) {
        final List<String> collectionRoles = collections.get(collName);
        final List<String> validatedRoles = new ArrayList<>();
        for (final String roleText : collectionRoles) {
          final String roleName = Role.getRoleFromDisplayText(roleText);

          if (roleName != null && isForbiddenRole(features, roleName)) {
            throw new RESTForbiddenException(request.localize(new LocalizableMessage(
                "Role '{0}' for Collection '{1}', User '{2}' is forbidden.", roleText, collName, userName)));
          }

          // the Web Service API and Hub Admin roles cannot be assigned per collection
          if (roleName == null || roleName.equals("Web Service API") || roleName.equals("Hub Admin") ||
              Role.bitsForRole(roleName) <= 0) {
            throw new RESTBadRequestException(request.localize(
                new LocalizableMessage("Role '{0}' for Collection '{1}', User '{2}' does not exist.", roleText,
                                       collName, userName)));
          }
          validatedRoles.add(roleName);
        }
        if (!validatedRoles.isEmpty()) {
          validatedCollections.put(collName, validatedRoles);
        }
      } else {
        throw new RESTBadRequestException(request.localize(
            new LocalizableMessage("Collection '{0}' for User '{1}' does not exist.", collName, userName)));
      }
    }
    return validatedCollections;
  }

  /**
   * Works in two passes so that a name that already exists fails the request with 409 before any
   * entity is created. Later failures stop the loop, and entities created before the failure stay
   * created.
   */
  private void createUsers(final Map<String, UserData> users, final RESTRequest request,
                           final Set<String> collectionSet, final Audits audits) throws Exception {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    // check the users don't exist first
    for (final UserData userD : users.values()) {
      final AuthenticationEntity auth = userService.getAuthEntity(userD.userName, ctx);
      if (auth != null) {
        throw request.getRESTException(new RESTConflictException(
            request.localize(new LocalizableMessage("User {0} already exists", userD.userName))));
      }
    }

    final ArrayList<String> ids = new ArrayList<>(users.size());
    for (final UserData userD : users.values()) {
      // Details come from the request data before the role map is widened below, so the audit
      // shows the collections as sent.
      final Audit audit = audits.add(new Audit(String.format("Created user '%s'", userD.userName),
          String.format("Cannot create user '%s'", userD.userName), AuditObjectType.USER, AuditOperation.CREATE));
      audit.overrideDetails(createAuditMap(userD, false));

      // Absent fields take defaults: not an admin, type 0, no web service access, status 0.
      final boolean hubAdmin = userD.hubAdmin == null ? false : userD.hubAdmin;
      final int userType = userD.userType == null ? 0 : userD.userType;
      final boolean determinationsApi = userD.determinationsApi == null ? false : userD.determinationsApi;
      final int status = userD.status == null ? 0 : userD.status;

      // Spreads the roles over every known collection. For collections {A, B}, request roles A:[X]
      // and determinationsApi true, the result is A:[X, Web Service API], B:[Web Service API];
      // with false it is A:[X], B:[]. The lists taken from userD are changed in place.
      final Map<String, List<String>> collectionRoles = new HashMap<>();
      for (final String collectionName : collectionSet) {
        final List<String> roleNames =
            (userD.collectionRoles != null && userD.collectionRoles.containsKey(collectionName))
            ? userD.collectionRoles.get(collectionName) : new ArrayList<>();
        if (determinationsApi) {
          roleNames.add("Web Service API");
        } else {
          roleNames.remove("Web Service API");
        }
        collectionRoles.put(collectionName, roleNames);
      }
      userD.collectionRoles = collectionRoles;

      try {
        switch (userType) {
          case AuthenticationEntity.AUTH_TYPE_USER:
            if (userD.password != null) {
              userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, userD.password,
                                     hubAdmin, false, ctx);
            } else {
              userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, hubAdmin, false, ctx);
            }
            break;
          // The password is passed as sent and can be null if the body held none.
          case AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD:
            audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
                String.format("Cannot create API client '%s'", userD.userName), AuditObjectType.API_CLIENT);
            userService.createApiClientLocalPassword(userD.userName, userD.collectionRoles, userD.password, hubAdmin,
                                                     ctx);
            break;
          case AuthenticationEntity.AUTH_TYPE_CLIENT:
            audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
                String.format("Cannot create API client '%s'", userD.userName), AuditObjectType.API_CLIENT);
            userService.createApiClient(userD.userName, userD.collectionRoles, hubAdmin, ctx);
            break;
        }
        // Status is applied by its own call after creation, so even the default 0 is written
        // explicitly.
        userService.changeAuthenticationEntityStatus(userD.userName, status, ctx);
        audit.setSuccess(Audit.getAuthenticationID(userD.userName));
      } catch (final HubRuntimeException e) {
        // TODO what about successfully created users?
        throw request.getRESTException(new RESTInternalServerException(request.localize(
            new LocalizableMessage("Error creating user {0}: {1}", userD.userName, e.getMessage()))));
      }
      ids.add(userD.userName);
    }

    // 201 is set before the follow-up GET writes the body.
    request.setResponseCode(RESTRequest.ResponseCode.CREATED);
    // A read entry is appended so that a failure while rendering the created entities is audited
    // separately from the writes.
    audits.add(
        new Audit("", "Cannot read created users or API clients", AuditObjectType.USER, AuditOperation.READ));
    try {
      // Each element read runs getSubResourceInstance, which replaces the request's audit; the
      // finally puts the Audits back so every entry stays attached to the request.
      dispatchGetOnRange(ids.toArray(new String[ids.size()]), request);
    } finally {
      request.setAudit(audits);
    }
  }

  /**
   * Handles one entity per pass: an existing name is replaced, a missing one is created. A replace
   * resets any field left out of the body to its default, including email, full name, admin flag,
   * status and collection roles. A failure stops the loop, and earlier entities stay written.
   */
  private void replaceOrCreateUsers(final Map<String, UserData> users, final RESTRequest request,
                                    final Set<String> collectionSet, final Audits audits) throws Exception {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    final ArrayList<String> ids = new ArrayList<>(users.size());
    for (final UserData userD : users.values()) {
      final boolean hubAdmin = userD.hubAdmin == null ? false : userD.hubAdmin;
      final boolean determinationsApi = userD.determinationsApi == null ? false : userD.determinationsApi;
      final int userType = userD.userType == null ? 0 : userD.userType;
      final int status = userD.status == null ? 0 : userD.status;

      // The same widening over all collections as in createUsers, done before the existence check
      // so both branches save the full map.
      final Map<String, List<String>> collectionRoles = new HashMap<>();
      for (final String collectionName : collectionSet) {
        final List<String> roleNames =
            (userD.collectionRoles != null && userD.collectionRoles.containsKey(collectionName))
            ? userD.collectionRoles.get(collectionName) : new ArrayList<>();
        if (determinationsApi) {
          roleNames.add("Web Service API");
        } else {
          roleNames.remove("Web Service API");
        }
        collectionRoles.put(collectionName, roleNames);
      }
      userD.collectionRoles = collectionRoles;

      final AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
      if (user != null) {
        // upsert
        final String name = user.getIdentifier();
        final Audit audit;
        if (user.isUser()) {
          audit = audits.add(new Audit(String.format("Replaced user '%s'", name),
              String.format("Cannot replace user '%s'", name), AuditObjectType.USER, AuditOperation.UPDATE));
        } else {
          audit = audits.add(new Audit(String.format("Replaced API client '%s'", name),
              String.format("Cannot replace API Client '%s'", name), AuditObjectType.API_CLIENT, AuditOperation.UPDATE));
        }
        // Changes are computed before the entity is modified, since updateAudit reads the current
        // values from it.
        updateAudit(audit, user, userD);
        audit.setObjectID(user.getId());
        LOG.info("Replacing existing user " + user.getIdentifier());
        // The type of an existing entity cannot change; the check is made after this entity's
        // audit entry has been added.
        if (userD.userType != null && userD.userType.intValue() != user.getType()) {
          throw request.getRESTException(new RESTBadRequestException(
              request.localize(new LocalizableMessage("Cannot change the userType of existing user"))));
        }
        user.setHubAdmin(hubAdmin);

        // Email and full name exist only on User, so API clients skip them; absent values are
        // written as null.
        if (user instanceof User) {
          ((User)user).setEmail(userD.email);
          ((User)user).setFullName(userD.fullName);
        }

        user.setStatus(status);

        try {
          userService.updateAuthenticationEntityByIdentifier(user.getIdentifier(), user, userD.collectionRoles, ctx);

          // set password after authentication entity
          if (userD.password != null && user.getType() != AuthenticationEntity.AUTH_TYPE_CLIENT) {
            userService.resetUserPassword(user.getIdentifier(), userD.password, false, ctx);
          }

          // Status is written through its dedicated call as well as set on the object.
          userService.changeAuthenticationEntityStatus(user.getIdentifier(), user.getStatus(), ctx);
          audit.setSuccess();
        } catch (final HubRuntimeException e) {
          // TODO what about successfully created users?
          throw request.getRESTException(new RESTInternalServerException(
              request.localize(new LocalizableMessage("Error replacing user {0}: {1}", userD.userName, e.getMessage()))));
        }
      } else {
        // create
        try {
          final Audit audit = audits.add(new Audit(String.format("Created user '%s'", userD.userName),
              String.format("Cannot create user '%s'", userD.userName), AuditObjectType.USER, AuditOperation.CREATE));
          audit.overrideDetails(createAuditMap(userD, false));
          // The default branch shares the user case, so an unrecognised type value creates a plain
          // user.
          switch (userType) {
            case AuthenticationEntity.AUTH_TYPE_USER:
            default:
              if (userD.password != null) {
                userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, userD.password,
                    hubAdmin, false, ctx);
              } else {
                userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, hubAdmin, false, ctx);
              }
              break;
            case AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD:
              audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
                  String.format("Cannot create API client '%s'", userD.userName), AuditObjectType.API_CLIENT);
              userService.createApiClientLocalPassword(userD.userName, userD.collectionRoles, userD.password, hubAdmin, ctx);
              break;
            case AuthenticationEntity.AUTH_TYPE_CLIENT:
              audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
                  String.format("Cannot create API client '%s'", userD.userName), AuditObjectType.API_CLIENT);
              userService.createApiClient(userD.userName, userD.collectionRoles, hubAdmin, ctx);
              break;
          }
          userService.changeAuthenticationEntityStatus(userD.userName, status, ctx);
          audit.setSuccess(Audit.getAuthenticationID(userD.userName));

        } catch (final HubRuntimeException e) {
          // TODO what about successfully created users?
          throw request.getRESTException(new RESTInternalServerException(request.localize(
              new LocalizableMessage("Error creating user {0}: {1}", userD.userName, e.getMessage()))));
        }
      }
      ids.add(userD.userName);
    }

    // As in createUsers, the read entry and the finally keep the follow-up GET's audits attached
    // to the request.
    audits.add(new Audit("", "Cannot read created or replaced users or API clients", AuditObjectType.USER, AuditOperation.READ));
    try {
      dispatchGetOnRange(ids.toArray(new String[ids.size()]), request);
    } finally {
      request.setAudit(audits);
    }
  }

  /**
   * The first pass checks that every entity exists and can change, and builds each final role map
   * before anything is saved, so a bad name fails the request before any write. The second pass
   * loads each entity again and applies only the fields that were sent.
   */
  private void updateUsers(final Map<String, UserData> users, final RESTRequest request,
                           final Set<String> collectionSet, final Audits audits) throws Exception {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    for (final UserData userD : users.values()) {
      final AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
      // An API client with an associated data service is reported as not existing, just as the
      // element lookup hides it.
      if (user == null || (user instanceof ApiClient && ((ApiClient) user).hasAssociatedDataService())) {
        throw request.getRESTException(new RESTBadRequestException(request.localize(
            new LocalizableMessage("User {0} cannot be updated because it doesn't already exist.", userD.userName))));
      }

      if (userD.userType != null && userD.userType.intValue() != user.getType()) {
        throw request.getRESTException(new RESTBadRequestException(
            request.localize(new LocalizableMessage("Cannot change the userType of existing user"))));
      }

      // When determinationsApi is absent, the current value is whether the entity already holds
      // the "Web Service API" role.
      final boolean determinationsApi = userD.determinationsApi != null ? userD.determinationsApi
          : user.getPermissions().hasRole("Web Service API");

      final Map<String, List<String>> collectionRoles = new HashMap<>();
      // PATCH should not change the user's collection roles unless provided
      if (userD.collectionRoles != null) {
        for (final String collectionName : collectionSet) {
          final List<String> roleNames = userD.collectionRoles.containsKey(collectionName)
              ? userD.collectionRoles.get(collectionName) : new ArrayList<>();

          if (determinationsApi) {
            roleNames.add("Web Service API");
          } else {
            roleNames.remove("Web Service API");
          }

          collectionRoles.put(collectionName, roleNames);
        }
      } else {
        // Otherwise every collection keeps its current roles, copied into new lists, with "Web
        // Service API" left as it is.
        for (final String collectionName : collectionSet) {
          final List<String> roleNames = new ArrayList<>(user.getPermissions().getRolesForCollection(collectionName));
          collectionRoles.put(collectionName, roleNames);
        }
      }
      userD.collectionRoles = collectionRoles;
    }

    final ArrayList<String> ids = new ArrayList<>(users.size());
    for (final UserData userD : users.values()) {
      // The entity is loaded again; the first pass has already proved it exists.
      final AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
      LOG.info("Updating existing user " + user.getIdentifier());

      final String name = user.getIdentifier();
      final Audit audit;
      if (user.isUser()) {
        audit = audits.add(new Audit(String.format("Updated user '%s'", name), String.format("Cannot update user '%s'", name),
            AuditObjectType.USER, AuditOperation.UPDATE));
      } else {
        audit = audits.add(new Audit(String.format("Updated API client '%s'", name),
            String.format("Cannot update API Client '%s'", name), AuditObjectType.API_CLIENT, AuditOperation.UPDATE));
      }
      // Recorded before the fields are changed so the old values come from the stored entity.
      updateAudit(audit, user, userD);
      audit.setObjectID(user.getId());

      // Only fields that were sent are applied, so absent values leave the stored ones unchanged.
      if (userD.hubAdmin != null) {
        user.setHubAdmin(userD.hubAdmin);
      }
      if (user instanceof User) {
        if (userD.email != null) {
          ((User)user).setEmail(userD.email);
        }
        if (userD.fullName != null) {
          ((User)user).setFullName(userD.fullName);
        }
      }

      try {
        userService.updateAuthenticationEntityByIdentifier(user.getIdentifier(), user, userD.collectionRoles, ctx);

        // set password after authentication entity
        if (userD.password != null) {
          userService.resetUserPassword(user.getIdentifier(), userD.password, false, ctx);
        }
        // Status is written only when a value was sent and it differs from the current one.
        if (userD.status != null && user.getStatus() != userD.status.intValue()) {
          userService.changeAuthenticationEntityStatus(user.getIdentifier(), userD.status, ctx);
        }
        audit.setSuccess();
      } catch (final HubRuntimeException e) {
        // TODO what about successfully created users?
        throw request.getRESTException(new RESTInternalServerException(
            request.localize(new LocalizableMessage("Error updating user {0}: {1}", userD.userName, e.getMessage()))));
      }
      ids.add(userD.userName);
    }

    audits.add(new Audit("", "Cannot read updated users or API clients", AuditObjectType.USER, AuditOperation.READ));
    try {
      dispatchGetOnRange(ids.toArray(new String[ids.size()]), request);
    } finally {
      request.setAudit(audits);
    }
  }



  /**
   * Diffs the stored entity against the request data. Because the new map is built with update
   * true, it includes any password sent, and the "password" detail is then marked confidential.
   * Collection roles are compared separately through addCollectionsDifference.
   */
  private static void updateAudit(final Audit audit, final AuthenticationEntity userEntity, final UserData userD) {
    final Map<String, Object> oldValues = createAuditMap(userEntity);
    final Map<String, Object> newValues = createAuditMap(userD, true);
    audit.recordChanges(oldValues, newValues);
    audit.setConfidential("password", true);

    Map<String, List<String>> oldCollections = null;
    Map<String, List<String>> newCollections = null;
    if (userEntity != null) {
      // Old collection roles come from the entity's permissions, collection by collection; an
      // entity that is neither kind leaves the old map null, which the diff treats as empty.
      if (userEntity.isUser() && userEntity instanceof User) {
        final User user = (User) userEntity;
        oldCollections = new HashMap<>();
        for (final String collection : user.getCollectionNames()) {
          final List<String> roles = new ArrayList<>();
          for (final String role : user.getPermissions().getRolesForCollection(collection)) {
            roles.add(role);
          }
          oldCollections.put(collection, roles);
        }
      } else if (userEntity instanceof ApiClient) {
        final ApiClient client = (ApiClient) userEntity;
        oldCollections = new HashMap<>();
        for (final String collection : client.getCollectionNames()) {
          final List<String> roles = new ArrayList<>();
          for (final String role : client.getPermissions().getRolesForCollection(collection)) {
            roles.add(role);
          }
          oldCollections.put(collection, roles);
        }
      }
    }
    if (userD != null) {
      newCollections = userD.collectionRoles;
    }

    addCollectionsDifference(audit, oldCollections, newCollections);
  }

  /**
   * Gives the stored values under the same keys the request map uses, so recordChanges can compare
   * them key by key.
   */
  protected static Map<String, Object> createAuditMap(final AuthenticationEntity userEntity) {
    final Map<String, Object> result = new HashMap<>();
    if (userEntity != null) {
      if (userEntity.isUser() && userEntity instanceof User) {
        final User user = (User) userEntity;

        result.put("userName", user.getIdentifier());
        result.put("hubAdmin", user.isHubAdmin());
        // True when any collection grants the "Web Service API" role, matching how the request
        // flag is expanded across collections.
        result.put("determinationsApi", user.getPermissions().getCollectionsForRole("Web Service API").size() > 0);
        result.put("userType", UserV12_2_10.getUserTypeString(user.getType()));
        result.put("email", user.getEmail());
        result.put("fullName", user.getFullName());
        // Always present as null, so a password in the new values shows as a change without
        // revealing a stored value.
        result.put("password", null);
        result.put("status", getStringUserStatus(user.getStatus()));

      } else if (userEntity instanceof ApiClient) {
        // API clients have no email or full name, so those keys are left out.
        final ApiClient client = (ApiClient) userEntity;

        result.put("userName", client.getIdentifier());
        result.put("hubAdmin", client.isHubAdmin());
        result.put("determinationsApi", client.getPermissions().getCollectionsForRole("Web Service API").size() > 0);
        result.put("userType", UserV12_2_10.getUserTypeString(client.getType()));
        result.put("password", null);
        result.put("status", getStringUserStatus(client.getStatus()));
      }
    }
    return result;
  }

  /*
   * Records the changed collection roles, allowing user-collection associations where there are no roles.
   */
  protected static void addCollectionsDifference(final Audit audit, Map<String, List<String>> oldCollections,
                                                 Map<String, List<String>> newCollections) {
    boolean changed = false;
    Map<String, List<String>> difference = null;

    oldCollections = normalizeRolesMap(oldCollections);
    newCollections = normalizeRolesMap(newCollections);

    // The union of collection names, old ones first, so each collection is classified once.
    final List<String> names = new ArrayList<>();
    for (final String name : oldCollections.keySet()) {
      names.add(name);
    }
    for (final String name : newCollections.keySet()) {
      if (!names.contains(name)) {
        names.add(name);
      }
    }

    difference = new HashMap<>();
    for (final String name : names) {
      // A collection gaining roles is recorded with its new roles; one appearing with no roles is
      // not.
      if (!oldCollections.containsKey(name)) {
        final List<String> roles = newCollections.get(name);
        if (roles != null && roles.size() > 0) {
          difference.put(name, roles);
          changed = true;
        }
      } else if (!newCollections.containsKey(name)) {
        // A collection that disappears while holding roles is recorded with an empty list, showing
        // its roles were removed.
        final List<String> oldRoles = oldCollections.get(name);
        if (oldRoles != null && oldRoles.size() > 0) {
          difference.put(name, new ArrayList<>());
          changed = true;
        }
      } else {
        // Present on both sides: recorded only when rolesChanged reports a difference, with null
        // new roles shown as empty.
        final List<String> oldRoles = oldCollections.get(name);
        List<String> newRoles = newCollections.get(name);

        if (rolesChanged(oldRoles, newRoles)) {
          if (newRoles == null) {
            newRoles = new ArrayList<>();
          }
          difference.put(name, newRoles);
          changed = true;
        }
      }
    }

    if (changed && difference != null) {
      audit.addDetail("collections", AuditDetailUtil.normalizeUserCollectionsAllowEmpty(difference));
    }
  }

  /**
   * Copies each entry's roles through normalizeRoles; a null map becomes an empty one.
   */
  private static HashMap<String, List<String>> normalizeRolesMap(final Map<String, List<String>> roleMap) {
    final HashMap<String, List<String>> result = new HashMap<>();
    if (roleMap != null) {
      for (final String name : roleMap.keySet()) {
        result.put(name, normalizeRoles(roleMap.get(name)));
      }
    }
    return result;
  }

  /**
   * List.remove(Object) removes only the first match, so the loop repeats until no "Web Service
   * API" entry remains.
   */
  private static List<String> normalizeRoles(final List<String> roles) {
    if (roles != null) {
      final List<String> normalizedRoles = new ArrayList<>(roles);
      while (normalizedRoles.contains("Web Service API")) {
        normalizedRoles.remove("Web Service API");
      }
      return normalizedRoles;
    }
    return null;
  }

  /**
   * Lists of equal size are compared by checking that each new role appears in the old list, so
   * order is ignored: [X, Y] against [Y, X] is unchanged. Different sizes always count as a
   * change. With a null side, null and empty count as equal, and any non-empty list counts as
   * changed.
   */
  private static boolean rolesChanged(final List<String> oldRoles, final List<String> newRoles) {
    if (oldRoles != null && newRoles != null) {
      if (oldRoles.size() == newRoles.size()) {
        for (final String newRole : newRoles) {
          if (!oldRoles.contains(newRole)) {
            return true;
          }
        }
        return false;

      } else {
        return true;
      }
    }
    if ((oldRoles != null && oldRoles.size() != 0) || (newRoles != null && newRoles.size() != 0)) {
      return true;
    }

    return false;
  }

  /**
   * Holds only the fields that were sent. The password is included only when update is true, so
   * create audits never carry one, and collections are included only when set.
   */
  private static Map<String, Object> createAuditMap(final UserData userD, final boolean update) {
    final Map<String, Object> result = new HashMap<>();
    if (userD != null) {
      if (userD.userName != null) {
        result.put("userName", userD.userName);

      }
      if (userD.hubAdmin != null) {
        result.put("hubAdmin", userD.hubAdmin);
      }
      if (userD.determinationsApi != null) {
        result.put("determinationsApi", userD.determinationsApi);
      }
      if (userD.userType != null) {
        result.put("userType", UserV12_2_10.getUserTypeString(userD.userType));
      }
      if (userD.email != null) {
        result.put("email", userD.email);
      }
      if (userD.fullName != null) {
        result.put("fullName", userD.fullName);
      }
      if (update && userD.password != null) {
        result.put("password", userD.password);
      }
      if (userD.status != null) {
        result.put("status", getStringUserStatus(userD.status));
      }
      if (userD.collectionRoles != null) {
        result.put("collections", AuditDetailUtil.normalizeUserCollections(userD.collectionRoles));
      }
    }
    return result;
  }

  /**
   * Any code other than the disabled and locked constants maps to "Enabled".
   */
  protected static String getStringUserStatus(final int statusCode){
    switch(statusCode){
      case AuthenticationEntity.STATUS_DISABLED: return "Disabled";
      case AuthenticationEntity.STATUS_LOCKED: return "Locked";
      default: return "Enabled";

    }
  }

  /**
   * Parsed request data for one entity. Boxed types and nulls mean "not sent", which PATCH uses to
   * keep stored values and PUT and POST replace with defaults.
   */
  protected static final class UserData {
    String userName;
    Boolean hubAdmin;
    Boolean determinationsApi;
    /**
     * Compared with the stored entity's type; 0 is treated as a user and any other value as an API
     * client.
     */
    Integer userType;
    String email;
    String fullName;
    String password;
    /**
     * 0 for "Enabled" and 1 for "Disabled", as parsed from the request.
     */
    Integer status;
    /**
     * After parsing, the validated roles per named collection; the writers replace it with a map
     * covering every known collection.
     */
    Map<String, List<String>> collectionRoles;



    @Override
    public String toString() {
      final StringBuilder result = new StringBuilder();
      result.append("UserData { ");
      result.append("userName:"+userName);
      result.append(" hubAdmin:"+hubAdmin);
      result.append(" determinationsApi:"+determinationsApi);
      result.append(" userType:"+userType);
      result.append(" email:"+email);
      result.append(" fullName:"+fullName);
      result.append(" password:"+password);
      result.append(" status:"+status);
      return result.toString();
    }
  }



}
