/*
 * Exposes one hub user or API client as a REST resource whose descriptor allows GET and DELETE.
 * The static descriptor declares each JSON property and, per request method, whether it is
 * required or optional; the static block nests a name and a roles array inside each collections
 * element. Reads go through getPropertyValue, which turns fields of the wrapped
 * AuthenticationEntity into the strings the descriptor lists, and hideProperty marks fields to
 * leave out. Deletion builds an audit record, refuses self-deletion and calls the user service.
 * Two static helpers convert between the three user-type strings and the entity's integer type
 * codes.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.BasicArrayProperty;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Each instance wraps one AuthenticationEntity, and the resource identifier passed to the
 * superclass is that entity's identifier.
 */
public class UserV12_2_10 extends SingularResource {
	static final String USER = "user";

	/**
	 * The EnumSet lists the methods this resource accepts, GET and DELETE; the PUT, POST and PATCH
	 * rules set in the static block only shape property requirements.
	 */
	static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
		USER,
		USER,
		"An Intelligent Advisor Hub user",
		"name",
		EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.DELETE));

	static final String STR_USER_NAME = "userName";
	static final String STR_EMAIL = "email";
	static final String STR_FULL_NAME = "fullName";
	static final String STR_PASSWORD = "password";
	static final String STR_STATUS = "status";
	static final String STR_HUB_ADMIN = "hubAdmin";
	static final String STR_DETERMINATIONS_API = "determinationsApi";
	static final String STR_COLLECTIONS = "collections";
	static final String STR_COLL_NAME = "name";
	static final String STR_COLL_ROLES = "roles";
	static final String STR_USER_TYPE = "userType";

	static final String STATUS_LOCKED = "Locked";
	static final String STATUS_DISABLED = "Disabled";
	static final String STATUS_ENABLED = "Enabled";

	static final String USERTYPE_USER = "User";
	static final String USERTYPE_LOCAL_API = "LocalAPIClient";
	static final String USERTYPE_API = "APIClient";

	static final Property USER_NAME = DESCRIPTOR.addBasicProperty(
		STR_USER_NAME,
		Property.Type.STRING,
		"The user identifier.",
		Property.PropertyAttribute.Required);
	static final Property EMAIL = DESCRIPTOR.addBasicProperty(
		STR_EMAIL,
		Property.Type.STRING,
		"The user email address.");
	static final Property FULL_NAME = DESCRIPTOR.addBasicProperty(
		STR_FULL_NAME,
		Property.Type.STRING,
		"The user full name.");
	/**
	 * Never returned on a read: hideProperty always hides it, and getPropertyValue has no case for
	 * it, so asking it for this property throws.
	 */
	static final Property PASSWORD = DESCRIPTOR.addBasicProperty(
			STR_PASSWORD,
			Property.Type.STRING,
			"The user password. Write-only property.");
	/**
	 * The list gives the only accepted values and the last argument is the default, so an absent
	 * status means Enabled.
	 */
	static final Property STATUS = DESCRIPTOR.addBasicProperty(
		STR_STATUS,
		Property.Type.STRING,
		"The user status.",
		Arrays.asList(STATUS_LOCKED, STATUS_DISABLED, STATUS_ENABLED),
		STATUS_ENABLED);
	/**
	 * A null value list places no restriction beyond the boolean type; the default is false.
	 */
	static final Property HUB_ADMIN = DESCRIPTOR.addBasicProperty(
		STR_HUB_ADMIN,
		Property.Type.BOOLEAN,
		"True if the user is a Hub Administrator, otherwise false.",
		null,
		Boolean.FALSE);
	static final Property DETERMINATIONS_API = DESCRIPTOR.addBasicProperty(
			STR_DETERMINATIONS_API,
			Property.Type.BOOLEAN,
			"True if the user has Determinations API access, otherwise false.",
			null,
			Boolean.FALSE);
	static final ObjectArrayProperty COLLECTIONS_OBJECT_ARRAY = DESCRIPTOR.addObjectArrayProperty(
		STR_COLLECTIONS,
		"The list of collections that the user has roles in.",
		Property.PropertyAttribute.Required);
	/**
	 * Built with new rather than added to DESCRIPTOR because it belongs to the nested collection
	 * object, not the top level; the static block attaches it there.
	 */
	static final Property COLLECTION_NAME = new BasicProperty(
		STR_COLL_NAME,
		Property.Type.STRING,
		"The name of the Collection");
	static final Property COLLECTION_ROLES_ARRAY = new BasicArrayProperty(
		STR_COLL_ROLES,
		Property.Type.STRING,
		"The list of roles that the user has in the collection.",
		Arrays.asList("Deploy Admin", "Policy Author", "Mobile User"));
	static final Property USER_TYPE = DESCRIPTOR.addBasicProperty(
		STR_USER_TYPE,
		Property.Type.STRING,
		"The type of user.",
			Arrays.asList(USERTYPE_USER, USERTYPE_LOCAL_API, USERTYPE_API),
		USERTYPE_USER
	);
	static {
		// The static block appears after every static field, so all the properties it wires up are
		// already initialised when it runs.
		final ObjectProperty collectionsObject = COLLECTIONS_OBJECT_ARRAY.getObjectProperty();
		collectionsObject.addSubProperty(COLLECTION_NAME);
		collectionsObject.addSubProperty(COLLECTION_ROLES_ARRAY);

		// The user name is required for every write method, including PATCH.
		DESCRIPTOR.setRequiredProperty(
			USER_NAME,
			RESTRequest.Method.PATCH,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST);
		DESCRIPTOR.setOptionalProperty(
			EMAIL,
			RESTRequest.Method.PATCH,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST);
		DESCRIPTOR.setOptionalProperty(
			FULL_NAME,
			RESTRequest.Method.PATCH,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST);
		DESCRIPTOR.setOptionalProperty(
				PASSWORD,
				RESTRequest.Method.PATCH,
				RESTRequest.Method.PUT,
				RESTRequest.Method.POST);
		DESCRIPTOR.setOptionalProperty(
			STATUS,
			RESTRequest.Method.PATCH,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST);
		// These four are required for PUT and POST, but the later calls make them optional for
		// PATCH, so a partial update may omit them.
		DESCRIPTOR.setRequiredProperty(
			HUB_ADMIN,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST);
		DESCRIPTOR.setRequiredProperty(
				DETERMINATIONS_API,
				RESTRequest.Method.PUT,
				RESTRequest.Method.POST);
		DESCRIPTOR.setRequiredProperty(
				USER_TYPE,
				RESTRequest.Method.PUT,
				RESTRequest.Method.POST);
		DESCRIPTOR.setRequiredProperty(
			COLLECTIONS_OBJECT_ARRAY,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST);
		// Inside each collections element, name and roles stay required even for PATCH, so any
		// collection that is sent must be complete.
		collectionsObject.setRequiredProperty(
			COLLECTION_NAME,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST,
			RESTRequest.Method.PATCH);
		collectionsObject.setRequiredProperty(
			COLLECTION_ROLES_ARRAY,
			RESTRequest.Method.PUT,
			RESTRequest.Method.POST,
			RESTRequest.Method.PATCH);

		DESCRIPTOR.setOptionalProperty(
				HUB_ADMIN,
				RESTRequest.Method.PATCH);
		DESCRIPTOR.setOptionalProperty(
				DETERMINATIONS_API,
				RESTRequest.Method.PATCH);
		DESCRIPTOR.setOptionalProperty(
				USER_TYPE,
				RESTRequest.Method.PATCH);
		DESCRIPTOR.setOptionalProperty(
			COLLECTIONS_OBJECT_ARRAY,
			RESTRequest.Method.PATCH);
	}

	/**
	 * Looked up once per instance when it is created.
	 */
	private UserService userService = ServiceLocator.getInstance().getUserService();
	final AuthenticationEntity auth;
	final HubFeatureSet features;

	/**
	 * auth must be non-null, since its identifier is read before anything else; the feature set is
	 * fetched once here and later drives role filtering.
	 */
	public UserV12_2_10(Resource parent, AuthenticationEntity auth) throws HubRuntimeException {
		super(auth.getIdentifier(), parent);
		this.auth = auth;
		this.features = ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
		return null;
	}

	/**
	 * Web Service API is left out because it is reported on its own as determinationsApi; roles
	 * that UsersV12_2_10 forbids for the current feature set are also left out.
	 */
	static boolean showRole(HubFeatureSet features, String role) {
		if ("Web Service API".equals(role)) {
			return false;
		}
		if (UsersV12_2_10.isForbiddenRole(features, role)) {
			return false;
		}
		return true;
	}

	@Override
	protected Object getPropertyValue(Property property, RESTRequest request) {
		// Dispatches on the property name; any name with no case here, password included, gives an
		// internal server error.
		switch (property.getName()) {
			case STR_USER_NAME:
				return auth.getIdentifier();
			case STR_STATUS:
				// Any status code other than disabled or locked is reported as Enabled.
				switch (auth.getStatus()) {
					case AuthenticationEntity.STATUS_DISABLED:
						return STATUS_DISABLED;
					case AuthenticationEntity.STATUS_LOCKED:
						return STATUS_LOCKED;
					default:
						return STATUS_ENABLED;
				}
			case STR_EMAIL:
				// Only User instances carry email and full name; API clients give null, and
				// hideProperty then hides the field.
				return auth instanceof User ? ((User) auth).getEmail() : null;
			case STR_FULL_NAME:
				return auth instanceof User ? ((User) auth).getFullName() : null;
			case STR_HUB_ADMIN:
				return auth.isHubAdmin();
			case STR_DETERMINATIONS_API:
				return auth.getPermissions().hasRole("Web Service API");
			case STR_USER_TYPE:
				// An entity type outside the three known codes is treated as a server error, not a
				// client error.
				switch (auth.getType()) {
					case AuthenticationEntity.AUTH_TYPE_USER:
						return USERTYPE_USER;
					case AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD:
						return USERTYPE_LOCAL_API;
					case AuthenticationEntity.AUTH_TYPE_CLIENT:
						return USERTYPE_API;
					default:
						throw new RESTInternalServerException("Unknown user type" + auth.getType());
				}
			case STR_COLLECTIONS:
				// Builds one object per collection holding its name and the display text of its
				// visible roles. For example, a collection whose only role is Web Service API ends
				// with an empty roles list and is left out, while a collection with that role plus
				// one visible role R gives name plus a one-item roles array with R's display text.
				final Set<String> collectionNames = auth.getCollectionNames();
				final ArrayList<ObjectValue> collectionObjects = new ArrayList<>(collectionNames.size());
				for (String collectionName : collectionNames) {
					final ObjectValue collection = new ObjectValue();
					collection.addValue(STR_COLL_NAME, collectionName);

					Set<String> collectionRoles =
						auth.getPermissions().getRolesForCollection(collectionName);
					final ArrayList<String> roles = new ArrayList<>(collectionRoles.size());
					for (String role : collectionRoles) {
						if (showRole(features, role)) {
							roles.add(Role.getDisplayText(role));
						}
					}
					if (!roles.isEmpty()) {
						collection.addValue(STR_COLL_ROLES, roles.toArray());
						collectionObjects.add(collection);
					}
				}

				// Gives an empty array when no collection has a visible role.
				return collectionObjects.toArray();
			default:
				throw new RESTInternalServerException(property.getName() + " isn't coded for!");
		}
	}

	/**
	 * Email and full name are hidden for API clients or when the value is null; password is always
	 * hidden; every other property is shown.
	 */
	protected boolean hideProperty(Property property) {
		switch (property.getName()) {
			case STR_EMAIL:
				return !(auth instanceof User) || ((User) auth).getEmail() == null;
			case STR_FULL_NAME:
				return !(auth instanceof User) || ((User) auth).getFullName() == null;
			case STR_PASSWORD:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void dispatchDelete(RESTRequest request) {
		final String userName = auth.getIdentifier();
		Audit audit;
		if (Audit.isUser(userName))
			audit = new Audit(String.format("Deleted user '%s'", userName),
				String.format("Cannot delete user '%s'", userName), AuditObjectType.USER, AuditOperation.DELETE);
		else
			audit = new Audit(String.format("Deleted API client '%s'", userName),
				String.format("Cannot delete API client '%s'", userName), AuditObjectType.API_CLIENT, AuditOperation.DELETE);

		// The audit is attached to the request before any check, so it is already in place when
		// one of the later exceptions is thrown.
		request.setAudit(audit);
		final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);

		// A caller name that cannot be found gives a bad request; the self check compares without
		// regard to case, so caller Admin deleting admin gets a conflict.
		final String thisUser = ctx.getUserRoles().getUserName();
		if (StringUtils.isEmpty(thisUser))
			throw request.getRESTException(new RESTBadRequestException(request.localize(
				new LocalizableMessage("Could not determine Authorized user"))));
		if (thisUser.equalsIgnoreCase(userName))
			throw request.getRESTException(new RESTConflictException(request.localize(
				new LocalizableMessage("Authorized user cannot delete self"))));

		try {
			// The audit object ID is looked up from the name before the delete call is made.
			audit.setObjectID(Audit.getAuthenticationID(userName));
			userService.deleteAuthenticationEntity(userName, ctx);
			audit.setSuccess();
		} catch (UserNotFoundException e) {
			throw request.getRESTException(new RESTBadRequestException(request.localize(
				new LocalizableMessage("User {0} not found", userName))));
		} catch (HubPermissionException e) {
			audit.setFail(e);
			throw request.getRESTException(e);
		} catch (HubRuntimeException e) {
			throw request.getRESTException(e);
		}

		// Reached only when the delete succeeded, since every failure path above throws.
		request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
	}

	/**
	 * Matches the exact, case-sensitive strings, so user throws IllegalArgumentException; a null
	 * argument throws NullPointerException from the string switch.
	 */
	public static int getUserType(String userTypeStr) throws IllegalArgumentException {
		switch(userTypeStr) {
			case USERTYPE_USER:
				return AuthenticationEntity.AUTH_TYPE_USER;
			case USERTYPE_LOCAL_API:
				return AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD;
			case USERTYPE_API:
				return AuthenticationEntity.AUTH_TYPE_CLIENT;
			default:
				throw new IllegalArgumentException("unknown user type " + userTypeStr);
		}
	}
	
	/**
	 * Inverse of getUserType, using the same three codes as the userType read, but it throws
	 * IllegalArgumentException where the read throws a server error.
	 */
	public static String getUserTypeString(int userType) throws IllegalArgumentException {
		switch(userType) {
			case AuthenticationEntity.AUTH_TYPE_USER:
				return USERTYPE_USER;
			case AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD:
				return USERTYPE_LOCAL_API;
			case AuthenticationEntity.AUTH_TYPE_CLIENT:
				return USERTYPE_API;
			default:
				throw new IllegalArgumentException("unknown user type " + userType);
		}
	}
}
