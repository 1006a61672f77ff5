/*
 * Handles a JSON request that edits a user or API client. It reads the identifier, name, email,
 * admin and Web Service API flags, an optional new password and optional per-collection roles, and
 * records the old and new values on the audit before validating and saving through UserService. An
 * administrator request that carries Collections gets a full update of the entity, its collections
 * and, if asked, its password. A request naming the caller's own identifier without that goes
 * through a self update of name and email only, and any other request raises a permission error.
 * Validation failures come back as a ValidationErrors object keyed by field, and success or a save
 * failure comes back as one message.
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
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SimpleDisplayableMessage;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonAuthEdit extends JsonAction {
	public static final String URI = "/auth/edit";
	
	private static final Logger log = LogManager.getLogger(JsonAuthEdit.class);
	
	/**
	 * Obtained once per action instance and used by submit and both validation helpers.
	 */
	private final UserService service = ServiceLocator.getInstance().getUserService();
	
	/**
	 * These default audit messages are replaced once submit knows whether the identifier is a user
	 * or an API client.
	 */
	private final Audit audit = new Audit("Updated user or API client", "Cannot update user or API client", AuditObjectType.USER, AuditOperation.UPDATE);
	
	public JsonAuthEdit() {
		// Registers this same Audit object with the base action, so whatever submit records on it
		// is held by the base class as well.
		setAudit(audit);
	}
	
	@Override
    public void submit() throws ServletException, IOException {
    	final HttpServletResponse response = getResponse();
    	AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
    	
    	// Set before any parsing, so failures anywhere below are attributed to the caller.
    	audit.setAuthentication(auth);
    	
        final HubLocalizer localizer = getLocalizer();
              
        SortedMap<String, List<String>> collections = null;
                
        try {
        	JSONObject requestData = getRequestData();
        	
        	final String identifier = requestData.getString("Identifier");
        	final String newFullName = requestData.optString("FullName");
        	final String email = requestData.optString("Email");
        	final boolean hubAdmin = requestData.optBoolean("HubAdmin");
        	
        	audit.recordNewValue("hubAdmin", hubAdmin);
        	
        	final boolean detAPI= requestData.optBoolean("DeterminationsAPI");
        	audit.recordNewValue("determinationsApi", detAPI);
        	
        	// forceChangePassword stays false here, so the password policy check is always called
        	// with false.
        	String password = null;
        	boolean forceChangePassword = false;
        	
        	boolean changingPassword = false;
        	// Only the presence of UpdatePassword sets changingPassword, and NewPassword is then
        	// required inside it; the audit detail records just "update", not the password itself.
        	if(getRequestData().has("UpdatePassword")) {
        		changingPassword = true;
        		
        		final JSONObject updatePassword = getRequestData().getJSONObject("UpdatePassword");
        		
        		password = updatePassword.getString("NewPassword");
        		audit.addDetail("password", "update");
        	}
        	
        	HashMap<String, WebMessage> errors = new HashMap<>();
        	WebMessage message = null;
        	
        	if(identifier == null) {
        		throw new HubRuntimeException("Identifier must be supplied");
        	}
    		
    		// The branch picks which old entity is loaded, which audit object type is used, and
    		// whether name and email are audited.
    		boolean isUser = Audit.isUser(identifier);
    		
    		User oldUser = null;
    		ApiClient oldClient = null;

    		if (isUser) {
    			audit.overrideMessages(String.format("Updated user '%s'", identifier), String.format("Cannot update user '%s'", identifier));
    			
        		// The lookup's permission context uses the caller's own user name; if it returns
        		// null, no old values or object ID are recorded.
        		oldUser = service.getUser(identifier, new PermissionContext(auth, auth.getUserName()));
        		if (oldUser != null) {
                	audit.recordOldValue("fullName", oldUser.getFullName());
                	audit.recordOldValue("email", oldUser.getEmail());
                	audit.recordOldValue("hubAdmin", oldUser.isHubAdmin());

                	Set<String> c = oldUser.getPermissions().getCollectionsForRole("Web Service API");
                	// The old API flag is true when the Web Service API role appears in at least
                	// one collection.
                	audit.recordOldValue("determinationsApi", c != null && c.size() != 0);

                	audit.setObjectID(oldUser.getId());
        		}
        	} else {
    			audit.overrideMessages(String.format("Updated API client '%s'", identifier), String.format("Cannot update API client '%s'", identifier), AuditObjectType.API_CLIENT);

        		oldClient = service.getApiClientByIdentifier(identifier);
        		if (oldClient != null) {
                	Set<String> c = oldClient.getPermissions().getCollectionsForRole("Web Service API");
                	audit.recordOldValue("determinationsApi", c != null && c.size() != 0);
                	audit.recordOldValue("hubAdmin", oldClient.isHubAdmin());          

                	audit.setObjectID(oldClient.getId());
        		}
        	}
        	
			// Convert an empty name to null. 
        	// If user supply blank full name, we need update it to null. 
			String trimmedFullName = newFullName;
			// A blank value such as "   " becomes null, so the save clears the field instead of
			// storing spaces.
			if (trimmedFullName != null && trimmedFullName.trim().length() == 0)
				trimmedFullName = null;
			
			// API clients have no name or email, so only users get these audit values.
			if (isUser)
				audit.recordNewValue("fullName", trimmedFullName);
			
			// Convert an empty email to null.
			// If user supplies blank email, we need to update it to null.
			String trimmedEmail = email;
			if(trimmedEmail != null && trimmedEmail.trim().length() == 0)
				trimmedEmail = null;
			
			if (isUser)
				audit.recordNewValue("email", trimmedEmail);
			
			// Set when the current user edits their own permissions, so their auth token is regenerated below.
			boolean updatedOwnPermission = (identifier.equals(auth.getUserName()) && (hubAdmin || detAPI));
        	
        	// Supplying Collections makes collections non-null, which is one of the two conditions
        	// for the administrator full-update path below.
        	if(requestData.has("Collections")) {
	        	final JSONArray collectionsArr = requestData.getJSONArray("Collections");
	        	collections = new TreeMap<String, List<String>>();
	        	
	        	final SortedMap<String, List<String>> changedCollections = new TreeMap<>();
	        		        	
	        	// Each element is cast to JSONObject; a non-object element throws
	        	// ClassCastException, which the outer catch passes to handleException.
	        	for (Object collObj : collectionsArr) {
	        		final JSONObject nameRolesObj = (JSONObject) collObj;
	        		
	        		final String collName = nameRolesObj.optString("Name");
	        		final JSONArray roleArr = nameRolesObj.optJSONArray("Roles");
	        		
	            	// Entries lacking Name or Roles are skipped and end up neither in collections
	            	// nor in the audit detail.
	            	if (collName != null && roleArr != null) {
	            		List<String> roles = new ArrayList<String>(roleArr.length());
	            		for (int i = 0; i < roleArr.length(); i++) {
	            			roles.add(roleArr.getString(i));
	            		}
	            		
	            		// The request-level API flag overrides per-collection roles: with
	            		// DeterminationsAPI true, ["Author"] becomes ["Author", "Web Service
	            		// API"]; with it false, the role is removed wherever it was listed.
	            		if(detAPI) {
	            			if(!roles.contains("Web Service API")) {
	            				roles.add("Web Service API");
	            			}
	            		} else {
	            			roles.remove("Web Service API");
	            		}
	            		
	            		// A collection left with no roles is omitted from the saved map, but can
	            		// still be audited as changed when it had old roles.
	            		if(!roles.isEmpty()) {
	            			collections.put(collName, roles);
	            		}
	            		
	            		// Old roles come from whichever entity was loaded earlier; if neither was
	            		// found, oldRoles stays null and hasChanged compares against nothing.
	            		List<String> oldRoles = null;
	            		if (oldUser != null) {
	            			oldRoles =  new ArrayList<>(oldUser.getPermissions().getRolesForCollection(collName));
	            		} else if (oldClient != null) {
	            			oldRoles = new ArrayList<>(oldClient.getPermissions().getRolesForCollection(collName));
	            		}
	            		
	            		if (hasChanged(oldRoles, roles)) {
	            			changedCollections.put(collName, (roles != null) ? roles : new ArrayList<>());	            			
	            		}
	            	}
	        	}
	        	
	        	// Only collections whose roles differ from the stored ones reach the audit detail.
	        	JSONArray array = AuditDetailUtil.normalizeUserCollectionsAllowEmpty(changedCollections);
	        	audit.addDetail("collections", array);
	        	
	        	// Any Collections edit of the caller's own identifier forces token regeneration
	        	// after a successful save.
	        	updatedOwnPermission = updatedOwnPermission || identifier.equals(auth.getUserName());
        	}
        	
        	// Unlike the earlier lookup, this context carries the target identifier.
        	PermissionContext ctx = new PermissionContext(auth, identifier);
        	AuthenticationEntity authEntity = service.getAuthEntity(identifier, ctx);
			
			// Field and password checks both add to the same map, so several errors can be
			// reported in one reply.
			validateFields(trimmedFullName, trimmedEmail, errors);
        	
        	// An empty NewPassword skips the policy check.
        	if(!StringUtils.isEmpty(password)) {
        		validatePassword(authEntity, password, forceChangePassword, errors);
        	}
        	
	    	// If any validation error exists, nothing is saved and only the error map is written.
	    	if(errors.isEmpty()) {
	    		try {
		        	if(auth.isAdmin() && collections != null) {
		        		authEntity.setIdentifier(identifier);
		        		if(authEntity.isUser()) {
		        			User user = (User) authEntity;
		        			user.setFullName(trimmedFullName);
		        			user.setEmail(trimmedEmail);
		        		}
		        		authEntity.setHubAdmin(Boolean.TRUE.equals(hubAdmin));
		        		
		        		// The entity and its collections are saved before the password reset, and
		        		// a self update never applies UpdatePassword.
		        		service.updateAuthenticationEntityByIdentifier(identifier, authEntity, collections, ctx);
		        		
		        		if(changingPassword) {
		        			service.resetUserPassword(identifier, password, false, ctx);
		        		}
		        		
		        	} else if (auth.getUserName().equals(identifier)) {
		        		// Only name and email are passed here; the admin flag, API flag and
		        		// collections from the request are not applied.
		        		service.selfUpdateUser(identifier, trimmedFullName, trimmedEmail, ctx);
		        	} else {
		   				// Cannot edit other users without the necessary privilege.
		   				throw new HubPermissionException(new LocalizableMessage("No permission to edit user details", new Object[] {identifier}));
		   			}
		        	
		        	if (auth.getUserName().equals(identifier)) {
		        		message = new WebMessage(new LocalizableMessage("User '{0}' updated successfully.", new Object[] {identifier}), WebMessage.MESSAGE);
		        	} else {
		        		message = new WebMessage(new LocalizableMessage("User '{0}' updated successfully. Users should log off and log on again for any new permissions to take effect.", new Object[] {identifier}), WebMessage.MESSAGE);
		        	}
		        	
		        	// Reached only after the save calls return without throwing.
		        	audit.setSuccess();
		        	
		        	// Regenerate the auth token after a self update
		        	if(updatedOwnPermission) {
		        		log.debug("regenerating authtoken for user " + auth.getUserName());   
		        		// The caller is reloaded under the internal system context so the new
		        		// token reflects the permissions just saved, and it is then stored through
		        		// the request and response.
		        		AuthenticationEntity thisUser = service.getUser(auth.getUserName(), PermissionContext.getInternalSystemPermissionContext());
		        		auth = AuthenticationToken.makeTokenForUser(thisUser);			
		        		WebUtil.setAuthenticationToken(getRequest(), getResponse(), auth);
		        	}
		        	
	    		} catch (UserNotFoundException e) {
					// A missing user does not mark the audit failed, and its message is built
					// without an explicit type.
					log.error("Cannot find user " + identifier);
					message = new WebMessage(new LocalizableMessage("Can not find the user '{0}'.", new Object[] {identifier}));
				} catch (HubPermissionException e) {
					// Only permission failures mark the audit failed here; other exceptions just
					// log and report.
					audit.setFail(e);
					log.error("Failed to update user " + identifier, e);
					if (e instanceof DisplayableMessageException) {
						DisplayableMessageException displayE = (DisplayableMessageException) e;
						message = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
					} else {
						message = new WebMessage(new LocalizableMessage("Failed to update user '{0}'", new Object[] {identifier}), WebMessage.ERROR);
					}
				} catch (Exception e) {
		        	log.error("Failed to update user " + identifier, e);
		        	if (e instanceof DisplayableMessageException) {
						DisplayableMessageException displayE = (DisplayableMessageException) e;
						message = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
					} else {
						message = new WebMessage(new LocalizableMessage("Failed to update user '{0}'", new Object[] {identifier}), WebMessage.ERROR);
					}
				}
		        	
		    	// Save failures are also written through the success writer; the message's type
		    	// tells the client whether it was an error.
		    	try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
		            writer.object();
		            JSONUtil.writeJsonMessage(writer, message, localizer);
		            writer.endObject();
		    	}
	        } else {
            	try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
		            writer.object();
		            // The reply has the form {"Error": true, "ValidationErrors": {"FullName":
		            // {...}, "Password": {...}}}.
		            writer.key("Error").value(true);
		            writer.key("ValidationErrors");
		            	writer.object();
		            	for(String key : errors.keySet()) {
		            		writer.key(key).object();
		            		JSONUtil.writeJsonMessage(writer, errors.get(key), localizer);
		            		writer.endObject();
		            	}
		            	writer.endObject();
		            writer.endObject();
            	}
        	}
		} catch (HubPermissionException ex) {
			// Permission failures raised before the save, for example during the lookups, mark the
			// audit failed and go to the base handler.
			audit.setFail(ex);
			log.error(ex.getMessage(), ex);

			handleException(ex);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);

			handleException(ex);
		}
    }

	/**
	 * Compares role lists ignoring order: old [A, B] against new [B, A] is unchanged, and old [A,
	 * B] against new [A, C] is changed because C is absent. If either list is null, the result is
	 * true only when some non-null list has entries, so null against [] is unchanged.
	 */
	private boolean hasChanged(final List<String> oldRoles, final List<String> newRoles) {
		if ((oldRoles != null) && (newRoles != null)) {
			if (oldRoles.size() != newRoles.size()) {
				return true;
			}
			
			for (final String newRole : newRoles) {
				if (!oldRoles.contains(newRole)) {
					return true;
				}
			}
			
			return false;
		}
		
		return (((oldRoles != null) && (oldRoles.size() != 0)) || ((newRoles != null) && (newRoles.size() != 0)));
	}
	
	/**
	 * Joins the localized policy messages with ", " and trims the final separator, so "Too short"
	 * and "Needs digit" become "Too short, Needs digit", stored under the Password key.
	 */
	private void validatePassword(AuthenticationEntity user, String newPassword, boolean forceChangePassword, HashMap<String, WebMessage> errors) 
			throws HubRuntimeException {
		final List<WebMessage> policyErrors = service.checkPassword(user, newPassword, forceChangePassword);
		if (policyErrors.size() > 0) {
			final StringBuffer pwdError = new StringBuffer();
			for(WebMessage msg : policyErrors) {
				pwdError.append(localize(msg));
				pwdError.append(", ");
			}
			errors.put("Password", new WebMessage(new SimpleDisplayableMessage(pwdError.substring(0, pwdError.length()-2)), WebMessage.ERROR));
		}
	}
	
	/**
	 * Each check is caught on its own, so a bad name and a bad email are both reported.
	 */
	private void validateFields(String newFullName, String email, HashMap<String, WebMessage> errors) {
		try {
			service.validateFullName(newFullName);
		} catch (InputValidationException e) {
			errors.put("FullName", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
		}
		try {
			service.validateEmail(email);
		} catch (InputValidationException e) {
			errors.put("Email", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
		}
	}
}
