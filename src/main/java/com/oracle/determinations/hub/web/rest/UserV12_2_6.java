/*
 * Exposes one hub authentication entity, either a user or an API client, as a REST resource that
 * can be read and deleted. A statically built descriptor declares every property and whether each
 * is required or optional per write method. On reads, getPropertyValue turns each declared
 * property into a value taken from the wrapped entity, and hideProperty drops the ones that must
 * not appear. dispatchDelete attaches an audit record to the request, refuses deletion by an
 * unknown caller or by the entity itself, delegates to the user service and maps service
 * exceptions to REST errors.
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
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

/**
 * Each instance is bound to a single entity for its whole life. The entity's identifier is the
 * resource name passed to the superclass.
 */
public class UserV12_2_6 extends SingularResource {

	//--------------------------------------------------------------------------------
	//	Constants
	//--------------------------------------------------------------------------------

	static final String USER                  = "user";

	// Property names

	static final String STR_USER_NAME         = "userName";
	static final String STR_EMAIL             = "email";
	static final String STR_FULL_NAME         = "fullName";
	static final String STR_PASSWORD          = "password";
	static final String STR_STATUS            = "status";
	static final String STR_HUB_ADMIN         = "hubAdmin";
	static final String STR_DETERMINATIONS_API= "determinationsApi";
	static final String STR_INTEGRATION_USER  = "integrationUser";
	static final String STR_COLLECTIONS       = "collections";
	/**
	 * These two names are both the descriptor's sub-property names and the keys written into each
	 * collection ObjectValue in getPropertyValue, so the two uses must stay in step.
	 */
	static final String STR_COLL_NAME         = "name";
	static final String STR_COLL_ROLES        = "roles";

	//--------------------------------------------------------------------------------
	//	Static data
	//--------------------------------------------------------------------------------

	static final SingularResourceDescriptor DESCRIPTOR
		= new SingularResourceDescriptor(USER, "user", "An Intelligent Advisor Hub user", "name",
			EnumSet.of(Method.GET, Method.DELETE));

	/**
	 * Every property registered on DESCRIPTOR needs a matching case in getPropertyValue or in
	 * hideProperty; otherwise reading it ends in the default branch's internal server error.
	 */
	static final Property USER_NAME          = DESCRIPTOR.addBasicProperty(STR_USER_NAME,     Property.Type.STRING);
	static final Property EMAIL              = DESCRIPTOR.addBasicProperty(STR_EMAIL,          Property.Type.STRING);
	static final Property FULL_NAME          = DESCRIPTOR.addBasicProperty(STR_FULL_NAME,      Property.Type.STRING);
	static final Property PASSWORD           = DESCRIPTOR.addBasicProperty(STR_PASSWORD,       Property.Type.STRING);
	static final Property STATUS             = DESCRIPTOR.addBasicProperty(STR_STATUS,         Property.Type.STRING);
	static final Property HUB_ADMIN          = DESCRIPTOR.addBasicProperty(STR_HUB_ADMIN,      Property.Type.BOOLEAN);
	static final Property DETERMINATIONS_API = DESCRIPTOR.addBasicProperty(STR_DETERMINATIONS_API, Property.Type.BOOLEAN);
	static final Property INTEGRATION_USER   = DESCRIPTOR.addBasicProperty(STR_INTEGRATION_USER, Property.Type.BOOLEAN);

	/**
	 * Each element of this array is an object holding a collection name and its roles. The two
	 * sub-properties declared just below only become part of that object in the static block.
	 */
	static final ObjectArrayProperty COLLECTIONS_OBJECT_ARRAY = DESCRIPTOR.addObjectArrayProperty(STR_COLLECTIONS, "collection");
	static final Property COLLECTION_NAME                     = new BasicProperty(STR_COLL_NAME, Property.Type.STRING, null);
	static final Property COLLECTION_ROLES_ARRAY              = new BasicArrayProperty(STR_COLL_ROLES, Property.Type.STRING, null);

	static {
		// This block runs after the field initialisers above it, because static initialisation
		// follows textual order, so the descriptor and all properties already exist here.
		final ObjectProperty collectionsObject = COLLECTIONS_OBJECT_ARRAY.getObjectProperty();
		collectionsObject.addSubProperty(COLLECTION_NAME);
		collectionsObject.addSubProperty(COLLECTION_ROLES_ARRAY);

		// Accepted on all writes
		DESCRIPTOR.setRequiredProperty(USER_NAME, Method.PATCH, Method.PUT, Method.POST);
		DESCRIPTOR.setOptionalProperty(EMAIL, Method.PATCH, Method.PUT, Method.POST);
		DESCRIPTOR.setOptionalProperty(FULL_NAME, Method.PATCH, Method.PUT, Method.POST);
		DESCRIPTOR.setOptionalProperty(PASSWORD, Method.PATCH, Method.PUT, Method.POST);
		DESCRIPTOR.setOptionalProperty(STATUS, Method.PATCH, Method.PUT, Method.POST);

		// Required when replacing or creating
		DESCRIPTOR.setRequiredProperty(HUB_ADMIN, Method.PUT, Method.POST);
		DESCRIPTOR.setRequiredProperty(DETERMINATIONS_API, Method.PUT, Method.POST);
		DESCRIPTOR.setRequiredProperty(INTEGRATION_USER, Method.PUT, Method.POST);
		DESCRIPTOR.setRequiredProperty(COLLECTIONS_OBJECT_ARRAY, Method.PUT, Method.POST);
		// Inside each collection entry, name and roles are required even for PATCH. A patch that
		// sends collections must therefore give complete entries, although the collections array
		// itself is optional for PATCH.
		collectionsObject.setRequiredProperty(COLLECTION_NAME, Method.PUT, Method.POST, Method.PATCH);
		collectionsObject.setRequiredProperty(COLLECTION_ROLES_ARRAY, Method.PUT, Method.POST, Method.PATCH);

		// Optional when patching
		DESCRIPTOR.setOptionalProperty(HUB_ADMIN, Method.PATCH);
		DESCRIPTOR.setOptionalProperty(DETERMINATIONS_API, Method.PATCH);
		DESCRIPTOR.setOptionalProperty(INTEGRATION_USER, Method.PATCH);
		DESCRIPTOR.setOptionalProperty(COLLECTIONS_OBJECT_ARRAY, Method.PATCH);
	}

	/**
	 * These are the only three values the status property can report; getPropertyValue maps the
	 * entity's status codes onto them.
	 */
	static final String STATUS_LOCKED = "Locked";
	static final String STATUS_DISABLED = "Disabled";
	static final String STATUS_ENABLED = "Enabled";

	//--------------------------------------------------------------------------------
	//	Instance data
	//--------------------------------------------------------------------------------

	private UserService userService = ServiceLocator.getInstance().getUserService();
	/**
	 * The entity this resource represents; every property value and the delete target come from
	 * it.
	 */
	final AuthenticationEntity auth;
	/**
	 * Decides which collection roles are visible, through UserV12_2_10.showRole. It is read once
	 * here, so feature changes made later are not seen by this instance.
	 */
	final HubFeatureSet features;

	//--------------------------------------------------------------------------------
	//	Constructor
	//--------------------------------------------------------------------------------

	public UserV12_2_6(Resource parent, AuthenticationEntity auth) throws HubRuntimeException {
		// The auth argument must be non-null, since its identifier is read before anything else.
		super(auth.getIdentifier(), parent);
		this.auth = auth;
		this.features = ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
	}

	//--------------------------------------------------------------------------------
	//	SingularResource overrides
	//--------------------------------------------------------------------------------

	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}

	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
		// No sub-resource names are recognised, so every lookup yields null.
		return null;	// This class does not define any sub-resources
	}

	protected Object getPropertyValue(final Property property, RESTRequest request) {
		final Object returnValue;
		// PASSWORD has no case here and would reach the default branch; it is kept out of output
		// only because hideProperty always hides it.
		switch (property.getName()) {

			case STR_USER_NAME:			// 'userName'
				returnValue = this.auth.getIdentifier();
				break;
			case STR_STATUS:				// 'status'
				// Any status other than disabled or locked, including unknown codes, is reported
				// as Enabled.
				switch (this.auth.getStatus()) {
					case AuthenticationEntity.STATUS_DISABLED:
						returnValue = STATUS_DISABLED;
						break;
					case AuthenticationEntity.STATUS_LOCKED:
						returnValue = STATUS_LOCKED;
						break;
					default:
						returnValue = STATUS_ENABLED;
						break;
				}
				break;
			case STR_EMAIL:				// 'email'
				// Only User instances carry an email, so API clients and other entity types yield
				// null here. hideProperty hides the property in the same cases.
				returnValue = this.auth instanceof User ? ((User)this.auth).getEmail() : null;
				break;
			case STR_FULL_NAME:			// 'fullName'
				returnValue = this.auth instanceof User ? ((User)this.auth).getFullName() : null;
				break;
			case STR_HUB_ADMIN:			// 'hubAdmin'
				returnValue = this.auth.isHubAdmin();
				break;
			case STR_DETERMINATIONS_API: // 'determinationsApi'
				// This checks the entity's overall permissions, not any single collection.
				returnValue = this.auth.getPermissions().hasRole("Web Service API");
				break;
			case STR_INTEGRATION_USER: // 'integrationUser' - entity types 1 and 2 are integration accounts
				// Any other entity type, such as an ordinary user, reports false.
				returnValue = this.auth.getType() == AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD
						|| this.auth.getType() == AuthenticationEntity.AUTH_TYPE_CLIENT;
				break;
			case STR_COLLECTIONS:		// 'collections'
				final Set<String> collectionNames = this.auth.getCollectionNames();
				// Each collection name becomes an object with a name and a list of display-text
				// roles. A collection is left out when none of its roles pass showRole. For
				// example, an entity in two collections where one holds only hidden roles produces
				// a one-element array, so the result can be shorter than collectionNames.
				final ArrayList<ObjectValue> collectionObjects = new ArrayList<ObjectValue>(collectionNames.size());
				for (final String collectionName : collectionNames) {
					final ObjectValue collection = new ObjectValue();
					collection.addValue(STR_COLL_NAME, collectionName);
					final Set<String> collectionRoles = this.auth.getPermissions().getRolesForCollection(collectionName);
					final ArrayList<String> roles = new ArrayList<String>(collectionRoles.size());
					for (final String role : collectionRoles) {
						// Hidden roles are filtered out before the conversion to display text, so
						// the raw role name is what gets tested.
						if (UserV12_2_10.showRole(this.features, role))
							roles.add(Role.getDisplayText(role));
					}
					if (!roles.isEmpty()) {
						collection.addValue(STR_COLL_ROLES, roles.toArray());
						collectionObjects.add(collection);
					}
				}
				// Returned as an Object array of ObjectValue, not as a List.
				returnValue = collectionObjects.toArray();
				break;
			default:
				throw (new RESTInternalServerException(property.getName()+" isn't coded for!"));
		}
		return returnValue;
	}

	protected boolean hideProperty(Property property) {
		switch (property.getName()) {
			case STR_EMAIL:
				// Email is hidden for non-User entities and for users without an email, which
				// matches the null getPropertyValue would return.
				return !(this.auth instanceof User) || ((User)this.auth).getEmail() == null;
			case STR_FULL_NAME:
				return !(this.auth instanceof User) || ((User)this.auth).getFullName() == null;
			case STR_PASSWORD:
				// The password is never exposed on read, whatever the entity.
				return true;
		}
		// All other properties are shown even when their value is false or the array is empty.
		return false;
	}

	protected void dispatchDelete(RESTRequest request) {

		// Ensure that we don't try to delete the particular user we're currently using

		final String userName = this.auth.getIdentifier();
		final Audit audit;
		// Audit.isUser picks the message wording and the audit object type, so user and API client
		// deletions are logged under different categories.
		if (Audit.isUser(userName)) {
			audit = new Audit(
					String.format("Deleted user '%s'", userName),
					String.format("Cannot delete user '%s'", userName),
					AuditObjectType.USER, AuditOperation.DELETE);
		} else {
			audit = new Audit(
					String.format("Deleted API client '%s'", userName),
					String.format("Cannot delete API client '%s'", userName),
					AuditObjectType.API_CLIENT, AuditOperation.DELETE);
		}
		// The audit is attached before any of the checks below can throw, so rejected requests
		// also carry it.
		request.setAudit(audit);
		final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);
		// The caller's name comes from the request's permission context, not from this resource's
		// entity.
		final String thisUser = ctx.getUserRoles().getUserName();
		// A null or empty caller name is rejected as a bad request before any deletion is
		// attempted.
		if (StringUtils.isEmpty(thisUser)) {
			throw (request.getRESTException(
				new RESTBadRequestException(
					request.localize(new LocalizableMessage("Could not determine Authorized user")))));
		} else if (thisUser.equalsIgnoreCase(userName)) {
			// The comparison ignores case, so a caller "Admin" deleting "admin" gets a conflict.
			throw (request.getRESTException(
				new RESTConflictException(
					request.localize(new LocalizableMessage("Authorized user cannot delete self")))));
		}
		try {
			// The object ID is resolved from the user name before the delete call is made.
			audit.setObjectID(Audit.getAuthenticationID(userName));

			// Handles user and API client deletion

			this.userService.deleteAuthenticationEntity(userName, ctx);
			audit.setSuccess();
			
		} catch (UserNotFoundException x) {
			// A missing entity is reported as a bad request with the name in the message, and the
			// audit is not marked as failed.
			throw (request.getRESTException(
				new RESTBadRequestException(
					request.localize(new LocalizableMessage("User {0} not found", new Object[] {userName})))));
		} catch (HubPermissionException x) {
			// Of the caught exceptions, only permission failures are recorded as failures on the
			// audit before being rethrown.
			audit.setFail(x);
			throw (request.getRESTException(x));
		} catch (HubRuntimeException x) {
			throw (request.getRESTException(x));
		}
		// Reached only when deletion succeeded, since every catch branch throws.
		request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
	}
}
