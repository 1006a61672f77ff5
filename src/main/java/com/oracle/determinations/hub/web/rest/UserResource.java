/*
 * Exposes a single hub user or API client as a REST resource supporting GET and DELETE. Its
 * property layout comes from a descriptor built per API version, with extra properties from
 * 12.2.17 onward. getPropertyValue and hideProperty translate the wrapped AuthenticationEntity
 * into those properties by name. DELETE records an audit entry, refuses callers with no user name
 * and self-deletion, and hands removal to the user service. Two static helpers convert user type
 * codes to and from their REST strings.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.DateTimeFormatter;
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

public class UserResource extends SingularResource
{
	static final String USER = "user";
	static final String STR_USER_NAME = "userName";
	static final String STR_EMAIL = "email";
	static final String STR_FULL_NAME = "fullName";
	static final String STR_PASSWORD  = "password";
	static final String STR_TEMPORARY_PASSWORD  = "temporaryPassword";
	static final String STR_STATUS = "status";
	static final String STR_HUB_ADMIN = "hubAdmin";
	
	static final String STR_WORKSPACES = "workspaces";
	static final String STR_WORKSPACE_NAME = "name";
	static final String STR_WORKSPACE_ROLES = "roles";
	
	static final String STR_USER_TYPE = "userType";
	static final String STR_LAST_LOGIN = "lastLogin";
	static final String STR_LINKED_CONNECTION = "linkedConnection";
	
	static final String STATUS_LOCKED = "Locked";
	static final String STATUS_DISABLED = "Disabled";
	static final String STATUS_ENABLED = "Enabled";
	
	static final String USERTYPE_USER = "User";
	static final String USERTYPE_LOCAL_API = "LocalAPIClient";
	static final String USERTYPE_API = "APIClient";
	
	/**
	 * Builds the descriptor for one API version. Every version gets the base properties, and
	 * versions at or above 12.2.17 also get linkedConnection and temporaryPassword. userName is
	 * required on PATCH, PUT and POST. hubAdmin, userType and workspaces are required on PUT and
	 * POST but optional on PATCH. Each workspace entry must carry a name and roles on all three
	 * methods.
	 */
	public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>() 
	{
		
		
		@Override
		public SingularResourceDescriptor create(APIVersion apiVersion)
		{
			final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
					UserResource.USER, 
					UserResource.USER, 
					"An Intelligent Advisor Hub user",
					"name",
					EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.DELETE));
			
			final Property USER_NAME = DESCRIPTOR.addBasicProperty(UserResource.STR_USER_NAME, Property.Type.STRING, "The user identifier.", Property.PropertyAttribute.Required);
			final Property EMAIL = DESCRIPTOR.addBasicProperty(UserResource.STR_EMAIL, Property.Type.STRING, "The user email address.");
			final Property FULL_NAME = DESCRIPTOR.addBasicProperty(UserResource.STR_FULL_NAME, Property.Type.STRING, "The user full name.");
			final Property PASSWORD = DESCRIPTOR.addBasicProperty(UserResource.STR_PASSWORD, Property.Type.STRING, "The user password. Write-only property.");
			// Status accepts Locked, Disabled or Enabled, with Enabled as the default; hubAdmin
			// below defaults to false.
			final Property STATUS = DESCRIPTOR.addBasicProperty(UserResource.STR_STATUS, Property.Type.STRING, "The user status.", Arrays.asList(UserResource.STATUS_LOCKED, UserResource.STATUS_DISABLED, UserResource.STATUS_ENABLED), UserResource.STATUS_ENABLED);
			final Property HUB_ADMIN = DESCRIPTOR.addBasicProperty(UserResource.STR_HUB_ADMIN, Property.Type.BOOLEAN, "True if the user is a Hub Administrator, otherwise false.", null, false);
			final ObjectArrayProperty WORKSPACES_OBJECT_ARRAY = DESCRIPTOR.addObjectArrayProperty(UserResource.STR_WORKSPACES, "The list of workspaces that the user has roles in.", "workspace", "A Intelligent Advisor Hub workspace", Property.PropertyAttribute.Required);
			// Workspace name and roles are created standalone and only join the tree when they are
			// added to the workspace object below.
			final Property WORKSPACE_NAME = new BasicProperty(UserResource.STR_WORKSPACE_NAME, Property.Type.STRING, "The name of the Workspace");
			final Property WORKSPACE_ROLES_ARRAY = new BasicArrayProperty(UserResource.STR_WORKSPACE_ROLES, Property.Type.STRING, "The list of roles that the user has in the workspace.", Arrays.asList("Deploy Admin", "Policy Author", "Mobile User", "Determinations API", "Chat Service"));
	
			final Property USER_TYPE = DESCRIPTOR.addBasicProperty(UserResource.STR_USER_TYPE, Property.Type.STRING, "The type of user.", Arrays.asList(UserResource.USERTYPE_USER, UserResource.USERTYPE_LOCAL_API, UserResource.USERTYPE_API), UserResource.USERTYPE_USER);
			DESCRIPTOR.addBasicProperty(UserResource.STR_LAST_LOGIN, Property.Type.DATETIME, "The last login of the user.");
			
			// These stay null for versions below 12.2.17, which is why the temporary password rule
			// further down is guarded.
			Property LINKED_CONNECTION = null;
			Property TEMPORARY_PASSWORD = null;
			
			if (apiVersion.isVersionOrHigher("12.2.17"))
			{
				// It is given no required or optional write rule below.
				LINKED_CONNECTION = DESCRIPTOR.addBasicProperty(UserResource.STR_LINKED_CONNECTION, Property.Type.STRING, "The connection which the user is linked to, if there is one, otherwise this property is not displayed.", Property.PropertyAttribute.ReadOnly);
				TEMPORARY_PASSWORD = DESCRIPTOR.addBasicProperty(UserResource.STR_TEMPORARY_PASSWORD, Property.Type.BOOLEAN, "The user password is temporary and must be changed. Write-only property.");
			}
	
			
			final ObjectProperty collectionsObject = WORKSPACES_OBJECT_ARRAY.getObjectProperty();
			
			collectionsObject.addSubProperty(WORKSPACE_NAME);
			collectionsObject.addSubProperty(WORKSPACE_ROLES_ARRAY);
	
			DESCRIPTOR.setRequiredProperty(USER_NAME, RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			DESCRIPTOR.setOptionalProperty(EMAIL, RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			DESCRIPTOR.setOptionalProperty(FULL_NAME, RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			DESCRIPTOR.setOptionalProperty(PASSWORD, RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			
			if (TEMPORARY_PASSWORD != null)
				DESCRIPTOR.setOptionalProperty(TEMPORARY_PASSWORD, RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			
			DESCRIPTOR.setOptionalProperty(STATUS, RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			DESCRIPTOR.setRequiredProperty(HUB_ADMIN, RESTRequest.Method.PUT, RESTRequest.Method.POST);
	
			DESCRIPTOR.setRequiredProperty(USER_TYPE, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			
			DESCRIPTOR.setRequiredProperty(WORKSPACES_OBJECT_ARRAY, RESTRequest.Method.PUT, RESTRequest.Method.POST);
			collectionsObject.setRequiredProperty(WORKSPACE_NAME, RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH);
			collectionsObject.setRequiredProperty(WORKSPACE_ROLES_ARRAY, RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.PATCH);
			
			// These PATCH rules complement the PUT and POST requirements set above, so a partial
			// update may omit these properties.
			DESCRIPTOR.setOptionalProperty(HUB_ADMIN, RESTRequest.Method.PATCH);
			DESCRIPTOR.setOptionalProperty(USER_TYPE, RESTRequest.Method.PATCH);
			DESCRIPTOR.setOptionalProperty(WORKSPACES_OBJECT_ARRAY, RESTRequest.Method.PATCH);
			
			return DESCRIPTOR;
		}
		
	};
	
	
	/**
	 * Fetched from ServiceLocator when each instance is created.
	 */
	private UserService userService = ServiceLocator.getInstance().getUserService();
	
	final APIVersion apiVersion;
	final AuthenticationEntity auth;
	

	/**
	 * The resource name is the entity identifier, so auth must be non-null; the version fixes
	 * which descriptor the instance uses.
	 */
	public UserResource(Resource parent, AuthenticationEntity auth, APIVersion apiVersion) throws HubRuntimeException
	{
		super(auth.getIdentifier(), parent);
		
		this.apiVersion = apiVersion;
		this.auth = auth;
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor()
	{
		// DESCRIPTOR_CACHE is asked for the descriptor matching this instance's API version, which
		// create builds.
		return DESCRIPTOR_CACHE.get(apiVersion);
	}
	
	@Override
	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
	{
		return null;
	}

	@Override
	protected Object getPropertyValue(Property property, RESTRequest request)
	{
		// Maps each descriptor property by name onto the wrapped entity. A name with no case
		// raises an internal server error; password and temporaryPassword have no case here and
		// are always hidden by hideProperty.
		switch(property.getName())
		{
			case UserResource.STR_USER_NAME :
			{
				return auth.getIdentifier();
			}
			
			case UserResource.STR_STATUS :
			{
				// Only disabled and locked are distinguished; any other entity status is reported
				// as Enabled.
				switch(auth.getStatus())
				{
					case AuthenticationEntity.STATUS_DISABLED :
					{
						return UserResource.STATUS_DISABLED;
					}
					
					case AuthenticationEntity.STATUS_LOCKED :
					{
						return UserResource.STATUS_LOCKED;
					}
					
					default : 
					{
						return UserResource.STATUS_ENABLED;
					}
				}
			}
			
			case UserResource.STR_EMAIL :
			{
				// Email and full name exist only on User; any other entity reports null.
				return (auth instanceof User ? ((User)auth).getEmail() : null);
			}
			
			case UserResource.STR_FULL_NAME :
			{
				return (auth instanceof User ? ((User)auth).getFullName() : null);
			}
			
			case UserResource.STR_HUB_ADMIN :
			{
				return auth.isHubAdmin();
			}
			
			
			case UserResource.STR_USER_TYPE :
			{
				// Same mapping as getUserTypeString, but an unrecognised type code surfaces as an
				// internal server error rather than as IllegalArgumentException.
				switch(auth.getType())
				{
					case AuthenticationEntity.AUTH_TYPE_USER :
					{
						return UserResource.USERTYPE_USER;
					}
					
					case AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD :
					{
						return UserResource.USERTYPE_LOCAL_API;
					}
					
					case AuthenticationEntity.AUTH_TYPE_CLIENT :
					{
						return UserResource.USERTYPE_API;
					}
					
					default :
					{
						throw new RESTInternalServerException("Unknown user type" + auth.getType());
					}
				
				}
			}
			
			case UserResource.STR_LAST_LOGIN :
			{
				// Formatted as ISO GMT, or null when getLastLogin returns null.
				return (auth.getLastLogin() != null ? DateTimeFormatter.formatISOGMT(auth.getLastLogin()) : null);
			}
			
			case UserResource.STR_WORKSPACES :
			{
				// Builds one object per workspace, listing the display text of its roles. A
				// workspace where the entity holds no roles is left out: with workspaces A and B
				// and roles only in A, the array holds just A. The result is an Object array, not
				// a list.
				final Set<String> collectionNames = auth.getCollectionNames();
				final ArrayList<ObjectValue> collectionObjects = new ArrayList<ObjectValue>(collectionNames.size());

				for(String collectionName : collectionNames)
				{
					final ObjectValue collection = new ObjectValue();
					
					collection.addValue(STR_WORKSPACE_NAME, collectionName);
										
					final Set<String> collectionRoles = auth.getPermissions().getRolesForCollection(collectionName);
					final ArrayList<String> roles = new ArrayList<String>(collectionRoles.size());

					for(String role : collectionRoles)
					{
						roles.add(Role.getDisplayText(role));
					}
					
					if (!roles.isEmpty())
					{
						collection.addValue(UserResource.STR_WORKSPACE_ROLES, roles.toArray());

						collectionObjects.add(collection);
					}
				}
				
				return collectionObjects.toArray();
			}
			
			case UserResource.STR_LINKED_CONNECTION :
			{
				// Users, and any entity that is not an ApiClient, have no linked connection and
				// return null.
				if (auth.isUser() || !((auth instanceof ApiClient)))
					return null;
				
				return ((ApiClient)auth).getAssociatedDataServiceName();
			}
			
			default :
			{
				throw new RESTInternalServerException(property.getName() + " isn't coded for!");
			}
		}
	}

	@Override
	protected boolean hideProperty(Property property)
	{
		// Email and full name are hidden when the entity is not a User or the value is null.
		// Password fields are write-only and always hidden, and every other property is shown.
		switch(property.getName())
		{
			case UserResource.STR_EMAIL :
			{
				return (!(auth instanceof User) || (((User)auth).getEmail() == null));
			}
		
			
			case UserResource.STR_FULL_NAME :
			{
				return (!(auth instanceof User) || (((User)auth).getFullName() == null));
			}
			
			case UserResource.STR_PASSWORD :
			case UserResource.STR_TEMPORARY_PASSWORD :
			{
				return true;
			}
			
			default :
			{
				return false;
			}
		}
	}
	
	@Override
	protected void dispatchDelete(RESTRequest request)
	{
		final String userName = auth.getIdentifier();
		
		Audit audit;
		
		// The audit wording and object type depend on whether the name denotes a user or an API
		// client.
		if (Audit.isUser(userName))
		{
			audit = new Audit(
				String.format("Deleted user '%s'", userName),
				String.format("Cannot delete user '%s'", userName),
				AuditObjectType.USER,
				AuditOperation.DELETE);
		}
		else
		{
			audit = new Audit(
				String.format("Deleted API client '%s'", userName),
				String.format("Cannot delete API client '%s'", userName),
				AuditObjectType.API_CLIENT,
				AuditOperation.DELETE);
		}
		
		// Attached to the request before any check runs, with the caller's authentication recorded
		// from the permission context.
		request.setAudit(audit);

		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		
		audit.setAuthentication(ctx);
		
		final String thisUser = ctx.getUserRoles().getUserName();
		
		// A caller whose user name cannot be determined is rejected as a bad request before
		// anything is deleted.
		if (StringUtils.isEmpty(thisUser))
		{
			throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("Could not determine Authorized user"))));
		}
		
		// Self-deletion is checked case-insensitively, so caller Admin deleting admin gets a
		// conflict.
		if (thisUser.equalsIgnoreCase(userName))
		{
			throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("Authorized user cannot delete self"))));
		}
		
		try
		{
			// The object id is recorded before deletion, and success is recorded only after the
			// service call returns.
			audit.setObjectID(Audit.getAuthenticationID(userName));
			
			userService.deleteAuthenticationEntity(userName, ctx);
			
			audit.setSuccess();
		}
		catch (UserNotFoundException e)
		{
			// A missing user becomes a bad request naming the user; the audit is not marked failed
			// here.
			throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("User {0} not found", new Object[] { userName }))));
		}
		catch (HubPermissionException e)
		{
			// Permission failures are recorded on the audit before being rethrown.
			audit.setFail(e);
			
			throw request.getRESTException(e);
		}
		catch (HubRuntimeException e)
		{
			// Other hub runtime errors are rethrown without marking the audit failed.
			throw request.getRESTException(e);
		}
		
		// Reached only when no exception escaped the try block.
		request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
	}
	
	/**
	 * Converts a REST userType string to the entity type code. Matching is exact and
	 * case-sensitive, a null string throws NullPointerException from the switch, and any other
	 * value throws IllegalArgumentException.
	 */
	public static int getUserType(String userTypeStr) throws IllegalArgumentException
	{
		switch(userTypeStr)
		{
			case UserResource.USERTYPE_USER :
			{
				return AuthenticationEntity.AUTH_TYPE_USER;
			}
			
			case UserResource.USERTYPE_LOCAL_API :
			{
				return AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD;
			}
			
			case UserResource.USERTYPE_API :
			{
				return AuthenticationEntity.AUTH_TYPE_CLIENT;
			}
			
			default :
			{
				throw new IllegalArgumentException("unknown user type " + userTypeStr);
			}
		}
	}
	
	/**
	 * Inverse of getUserType for the three known codes; any other code throws
	 * IllegalArgumentException.
	 */
	public static String getUserTypeString(int userType) throws IllegalArgumentException
	{
		switch(userType)
		{
			case AuthenticationEntity.AUTH_TYPE_USER :
			{
				return UserResource.USERTYPE_USER;
			}
			
			case AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD :
			{
				return UserResource.USERTYPE_LOCAL_API;
			}
			
			case AuthenticationEntity.AUTH_TYPE_CLIENT :
			{
				return UserResource.USERTYPE_API;
			}
			
			default :
			{
				throw new IllegalArgumentException("unknown user type " + userType);
			}
		}
	}
}
