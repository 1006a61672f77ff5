/*
 * Handles a JSON request that enables or disables the user or API client named by Identifier, with
 * Action choosing between "enable" and "disable". Enabling looks up the entity and sets it
 * enabled; for a user whose identity is managed internally it also resets the password and returns
 * the new plaintext password in the reply. Disabling sets the entity disabled but refuses when the
 * identifier is the caller's own user name. Each branch sets user or API client audit messages,
 * marks the audit successful once the service calls return, and turns lookup or service failures
 * into an error message. Any other Action value goes to the base action's exception handling.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * enable or disable a user or API client
 *
 */
public final class JsonAuthEnableDisable extends JsonAction {
	
	public static final String URI = "/auth/enabledisable";
	
	private static final Logger log = LogManager.getLogger(JsonAuthEnableDisable.class);
	
	/**
	 * Switch case labels must be compile-time constants, which these final literals are.
	 */
	private static final String ENABLE_ACTION = "enable";
	private static final String DISABLE_ACTION = "disable";
	
	/**
	 * The default messages are replaced first by the user or client kind and again by the chosen
	 * action.
	 */
	private final Audit audit = new Audit("Disabled or enabled user or API client", "Cannot disable or enable user or API client", AuditObjectType.USER, AuditOperation.UPDATE);

	public JsonAuthEnableDisable() {
		setAudit(audit);
	}
	
    @Override
    public void submit() throws ServletException, IOException {
        final UserService service = ServiceLocator.getInstance().getUserService();
        final IdentityManagementService idmService = ServiceLocator.getInstance().getIdentityManagementService();
        final HttpServletResponse response = getResponse();
        // Built once from the caller's token and used for every service call; its user roles also
        // supply the caller's name for the self-disable check.
        final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        
        // Set before parsing, so failures below are attributed to the caller.
        audit.setAuthentication(ctx);
    	
        try {
        	JSONObject requestData = getRequestData();
        	final String identifier = requestData.getString("Identifier");
            // A null Action makes the string switch throw NullPointerException, which the outer
            // catch hands to handleException.
            final String action = requestData.getString("Action");
            WebMessage message = null;
            String plaintextPassword = null;
            
            if(identifier == null) {
        		throw new HubRuntimeException("Identifier must be supplied");
        	}
            
    		boolean isUser = Audit.isUser(identifier);
    		
    		if (isUser) {
    			audit.overrideMessages("Disabled or enabled user", "Cannot disable or enable user", AuditObjectType.USER);
    		} else {
    			audit.overrideMessages("Disabled or enabled API client", "Cannot disable or enable API client", AuditObjectType.API_CLIENT);
    		}
            
            // Matching is exact and case-sensitive, so "Enable" falls to the default branch.
            switch(action) {
            case ENABLE_ACTION:
            		try {
            			if (isUser) {
            				audit.overrideMessages(String.format("Enabled user '%s'", identifier), String.format("Cannot enable user '%s'", identifier), AuditObjectType.USER);
            			} else {
            				audit.overrideMessages(String.format("Enabled API client '%s'", identifier), String.format("Cannot enable API client '%s'", identifier), AuditObjectType.API_CLIENT);            				
            			}
		                final AuthenticationEntity authenticationEntity = service.getAuthEntity(identifier, ctx);
		                // A missing entity yields an error message, and the break leaves the
		                // switch without changing status, but the reply below is still written.
		                if(authenticationEntity == null) {
		                	log.error("Cannot find user or client " + identifier);
		                	message = new WebMessage(new LocalizableMessage("Can not find the user or client '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
		                	
		                	break;
		                }
		                
		                // The status is changed before any password reset, so a reset that throws
		                // leaves the entity enabled while the audit stays unmarked and the reply
		                // reports failure.
		                service.changeAuthenticationEntityStatus(identifier, AuthenticationEntity.STATUS_ENABLED, ctx);
		                
		                if(authenticationEntity.isUser()) {
		                	// we don't auto reset user password if the identity is not managed internally
		                	if(idmService.isExternallyManagedIdentity()) {
		                        message = new WebMessage(new LocalizableMessage("User '{0}' has been enabled.", new Object[]{identifier}), WebMessage.MESSAGE);
		                	} else {
			                    // The returned plaintext password is kept for the reply's Password
			                    // key.
			                    plaintextPassword = service.resetUserPassword(identifier, null, true, ctx);
			                    message = new WebMessage(new LocalizableMessage("User '{0}' has been enabled, and password has been reset.", new Object[]{identifier}), WebMessage.MESSAGE);
			                    audit.overrideMessages(String.format("Enabled user '%s' and password has been reset", identifier), String.format("Cannot enable user '%s' and reset password", identifier));
		                	}
		                }
		                else {
		                	message = new WebMessage(new LocalizableMessage("Client '{0}' has been enabled.", new Object[]{identifier}), WebMessage.MESSAGE);
		                	audit.overrideMessages(String.format("Enabled API client '%s'", identifier), String.format("Cannot enable API client '%s'", identifier));
		                }

		                // The audit object ID is derived from the identifier rather than from the
		                // loaded entity.
		                audit.setObjectID(Audit.getAuthenticationID(identifier));
		                audit.setSuccess();
		                
            		 } catch (UserNotFoundException e) {
                     	log.error("Cannot find authentication user " + identifier);
                     	message = new WebMessage(new LocalizableMessage("Can not find the authentication user '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
            		} catch (HubPermissionException e) {
            			// Only permission failures mark the audit failed; not-found and other
            			// exceptions just log and report.
            			audit.setFail(e);
            			message = new WebMessage(new LocalizableMessage("Failed to update '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
                     	log.error("Failed to update" + identifier, e);
                    } catch (Exception e) {   
                    	message = new WebMessage(new LocalizableMessage("Failed to update '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
                    	log.error("Failed to update" + identifier, e);
                    }
            		
                    break;
            case DISABLE_ACTION:
        			if (isUser) {
        				audit.overrideMessages(String.format("Disabled user '%s'", identifier), String.format("Cannot disable user '%s'", identifier), AuditObjectType.USER);
        			} else {
        				audit.overrideMessages(String.format("Disabled API client '%s'", identifier), String.format("Cannot disable API client '%s'", identifier), AuditObjectType.API_CLIENT);
        			}
                	
                	// Disabling oneself is refused without calling the service, and the audit is
                	// then marked neither successful nor failed.
                	if(ctx.getUserRoles().getUserName().equals(identifier)) {
                		message = new WebMessage(new LocalizableMessage("Cannot disable user '{0}'. Cannot disable yourself.", new Object[]{identifier}), WebMessage.ERROR);
                	} else {
                        try {
                            service.changeAuthenticationEntityStatus(identifier, AuthenticationEntity.STATUS_DISABLED, ctx);
                            message = new WebMessage(new LocalizableMessage("'{0}' has been disabled.", new Object[]{identifier}), WebMessage.MESSAGE);
                            audit.setObjectID(Audit.getAuthenticationID(identifier));
                            audit.setSuccess();
 
                        } catch (UserNotFoundException e) {
                        	log.error("Cannot find authentication user " + identifier);
                        	message = new WebMessage(new LocalizableMessage("Can not find the authentication user '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
                        } catch (HubPermissionException e) {
                			audit.setFail(e);
                			message = new WebMessage(new LocalizableMessage("Failed to update '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
                        	log.error("Failed to update " + identifier, e);
                        } catch (Exception e) {   
                        	message = new WebMessage(new LocalizableMessage("Failed to update '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
                        	log.error("Failed to update " + identifier, e);
                        }
                    	
                	}
                
                	
                	break;
            default: 
            	// No reply body is written here; the outer catch passes this to handleException.
            	throw new HubRuntimeException("Action must be enable or disable");
            }
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
	            writer.object();
	          	JSONUtil.writeJsonMessage(writer, message, getLocalizer());
	          	// The password appears only after an internally managed user was enabled and reset
	          	// successfully.
	          	if(plaintextPassword != null) {
	          		writer.key("Password").value(plaintextPassword);
	          	}
	            writer.endObject();
            }
        } catch (HubPermissionException ex) {
			// Permission failures outside the per-action catches, such as during request parsing,
			// mark the audit failed before the base handler runs.
			audit.setFail(ex);
			log.error(ex.getMessage(), ex);

			handleException(ex);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);

			handleException(ex);
		}
    }
}
