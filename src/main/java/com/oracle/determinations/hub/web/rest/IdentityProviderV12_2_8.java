/*
 * A single REST resource that reads and changes the hub's identity provider settings. The static
 * block registers every exposed property on the shared descriptor, and marks identity_management
 * as required for PUT and PATCH. PUT and PATCH both run updateIDP and then internalGet, so the
 * response shows the resulting settings; GET only runs internalGet. internalGet caches the
 * identity type, the IDCS connection and the default local admin in instance fields.
 * getPropertyValue answers from those fields, so internalGet must have filled them first.
 * hideProperty keeps the client secret and the local admin credentials out of every response.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.idcs.OAuthCallException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST API for configuring the Identity Provider
 */
public class IdentityProviderV12_2_8 extends SingularResource {

	private static final Logger log = LogManager.getLogger(IdentityProviderV12_2_8.class);

	static final String IDENT_PROVIDER="idp";
	private static final String STR_IDM_TYPE="identity_management";
	private static final String STR_IDM_TEXT="identity_management_text";
	private static final String STR_OAUTH_AUTH_SERVER_URL="auth_server_url";
	private static final String STR_AUTHORIZED="authorized";
	private static final String STR_AUTHORIZATION_URL="authorization_url";
	private static final String STR_OAUTH_CLIENT_ID="client_id";
	private static final String STR_OAUTH_CLIENT_SECRET="client_secret";
	private static final String STR_CLIENT_AUD="primary_audience";
	private static final String STR_EXTERNAL_LOGOUT="external_logout";
	private static final String STR_DEFAULT_CLIENT_AUD="default_audience";
	private static final String STR_DEFAULT_LOCAL_ADMIN_USER="default_local_admin_user";
	private static final String STR_LOCAL_ADMIN_USER="local_admin_user";
	private static final String STR_LOCAL_ADMIN_PWD="local_admin_password";

	/**
	 * One descriptor is shared by all instances; the static block below adds properties to it
	 * once, when the class loads.
	 */
	static final SingularResourceDescriptor DESCRIPTOR=new SingularResourceDescriptor(
			IDENT_PROVIDER,
		    IDENT_PROVIDER,
            "Intelligent Advisor Hub Identity Provider Configuration", 
            "name",
			EnumSet.of(RESTRequest.Method.PATCH,RESTRequest.Method.PUT, RESTRequest.Method.GET,
					RESTRequest.Method.DELETE));

	static {
		Property IDM_TYPE = DESCRIPTOR.addBasicProperty(STR_IDM_TYPE, Property.Type.STRING);
		Property OAUTH_AUTH_SERVER_URL = DESCRIPTOR.addBasicProperty(STR_OAUTH_AUTH_SERVER_URL, Property.Type.STRING);
		Property OAUTH_CLIENT_ID = DESCRIPTOR.addBasicProperty(STR_OAUTH_CLIENT_ID, Property.Type.STRING);
		Property OAUTH_CLIENT_SECRET = DESCRIPTOR.addBasicProperty(STR_OAUTH_CLIENT_SECRET, Property.Type.STRING);
		Property CLIENT_AUDIENCE = DESCRIPTOR.addBasicProperty(STR_CLIENT_AUD, Property.Type.STRING);
		Property LOCAL_ADMIN_USER = DESCRIPTOR.addBasicProperty(STR_LOCAL_ADMIN_USER, Property.Type.STRING);
		Property LOCAL_ADMIN_PWD = DESCRIPTOR.addBasicProperty(STR_LOCAL_ADMIN_PWD, Property.Type.STRING);

		DESCRIPTOR.addBasicProperty(STR_EXTERNAL_LOGOUT, Property.Type.STRING);
		DESCRIPTOR.addBasicProperty(STR_AUTHORIZED, Property.Type.BOOLEAN);
		DESCRIPTOR.addBasicProperty(STR_AUTHORIZATION_URL, Property.Type.STRING);
		DESCRIPTOR.addBasicProperty(STR_DEFAULT_CLIENT_AUD, Property.Type.STRING);
		DESCRIPTOR.addBasicProperty(STR_IDM_TEXT, Property.Type.STRING);
		DESCRIPTOR.addBasicProperty(STR_DEFAULT_LOCAL_ADMIN_USER, Property.Type.STRING);

		// Only identity_management is mandatory in a PUT or PATCH body, so updateIDP can read it
		// with getString; every other writable property is optional.
		DESCRIPTOR.setRequiredProperty(IDM_TYPE, new RESTRequest.Method[] { RESTRequest.Method.PUT, RESTRequest.Method.PATCH });
		DESCRIPTOR.setOptionalProperty(OAUTH_AUTH_SERVER_URL, new RESTRequest.Method[] { RESTRequest.Method.PUT, RESTRequest.Method.PATCH });
		DESCRIPTOR.setOptionalProperty(OAUTH_CLIENT_ID, new RESTRequest.Method[] { RESTRequest.Method.PUT, RESTRequest.Method.PATCH });
		DESCRIPTOR.setOptionalProperty(OAUTH_CLIENT_SECRET, new RESTRequest.Method[] { RESTRequest.Method.PUT, RESTRequest.Method.PATCH });
		DESCRIPTOR.setOptionalProperty(CLIENT_AUDIENCE, new RESTRequest.Method[] { RESTRequest.Method.PUT, RESTRequest.Method.PATCH });
		DESCRIPTOR.setOptionalProperty(LOCAL_ADMIN_USER, new RESTRequest.Method[] { RESTRequest.Method.PUT, RESTRequest.Method.PATCH });
		DESCRIPTOR.setOptionalProperty(LOCAL_ADMIN_PWD, new RESTRequest.Method[] { RESTRequest.Method.PUT, RESTRequest.Method.PATCH });
	}

	/**
	 * These three fields are filled either by internalGet from the services or by updateIDP after
	 * a successful external change.
	 */
	private IdentityManagement identityManagement;

	private IDCSConnection idcsConnection;

	private String defaultLocalAdminUser;

	public IdentityProviderV12_2_8(Resource parent) {
		super(IDENT_PROVIDER, parent);
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}

	protected Object getPropertyValue(Property property, RESTRequest request) {
		// Properties that come from the connection return null when no IDCS connection is loaded,
		// for example under internal identity management.
		boolean hasDetails = idcsConnection != null;
		switch (property.getName()) {
		case STR_IDM_TYPE:
			return identityManagement.name();
		case STR_IDM_TEXT:
			// The default branch covers INTERNAL and any other type that is not one of the two
			// external cases.
			switch (identityManagement) {
				case EXTERNAL_APP_SERVER:
					return request.localize(new LocalizableMessage("Identity is external and provided by the application server"));
				case EXTERNAL_IDCS:
					return request.localize(new LocalizableMessage("Identity management is external and provided by IDCS"));
				default:
					return  request.localize(new LocalizableMessage("Identity is managed by this Hub"));
			}
		case STR_OAUTH_AUTH_SERVER_URL:
			return hasDetails?idcsConnection.getUrl():null;
		case STR_OAUTH_CLIENT_ID:
			return hasDetails?idcsConnection.getClientId():null;
		case STR_CLIENT_AUD:
			return hasDetails?idcsConnection.getAudience():null;
		case STR_EXTERNAL_LOGOUT:
			return hasDetails?idcsConnection.getLogoutUrl():null;
		case STR_DEFAULT_CLIENT_AUD:
			// The default audience is computed from the current HTTP request rather than taken
			// from the stored connection.
			return IdentityManagementService.getDefaultIDCSAudience(request.getHttpRequest());
		case STR_AUTHORIZED:
			return hasDetails?idcsConnection.isAuthorized():null;
		case STR_AUTHORIZATION_URL:
			// Only built when a server URL exists; the second argument is the connection's
			// audience with "opa-hub/api" appended.
			return hasDetails && idcsConnection.getUrl()!=null?idcsConnection.getAuthorizeUrl(null,idcsConnection.getAudience()+"opa-hub/api"):null;
		case STR_DEFAULT_LOCAL_ADMIN_USER:
			return defaultLocalAdminUser;
		// Any registered property without a case here fails the whole response with a server
		// error.
		default : throw new RESTInternalServerException(property.getName()+ " isn't coded for!");
		}
	}

	protected boolean hideProperty(Property property){
		// The secret and the admin credentials are write-only. The authorization URL is hidden
		// once the connection reports itself authorized.
		return STR_OAUTH_CLIENT_SECRET.equals(property.getName()) ||
				STR_LOCAL_ADMIN_USER.equals(property.getName()) ||
				STR_LOCAL_ADMIN_PWD.equals(property.getName()) ||
				(STR_AUTHORIZATION_URL.equals(property.getName()) && (idcsConnection!=null && idcsConnection.isAuthorized()));
	}

	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
		return null;
	}

	protected void dispatchPut(RESTRequest request) {
		Audits audits = new Audits();
		request.setAudit(audits);
		// The update audit goes into the list straight away. The read audit made below is added
		// only if it fails, so a successful PUT records a single update entry.
		Audit updateAudit = audits.add(new Audit("Replaced identity management settings","Cannot replace identity management settings", AuditObjectType.IDENTITY_MANAGEMENT_SETTINGS, AuditOperation.UPDATE));

		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		updateAudit.setAuthentication(ctx);

		// false selects replace semantics: any connection field left out of the body becomes null
		// instead of keeping its stored value.
		updateIDP(request, false,  ctx, updateAudit);

		Audit readAudit = new Audit("Read identity management settings","Cannot read identity management settings", AuditObjectType.IDENTITY_MANAGEMENT_SETTINGS, AuditOperation.READ);
		internalGet(request, ctx, readAudit);
		if (readAudit.isFailure())
			audits.add(readAudit);
	}

	protected void dispatchPatch(RESTRequest request) {
		Audits audits = new Audits();
		request.setAudit(audits);
		Audit updateAudit = audits.add(new Audit("Updated identity management settings","Cannot update identity management settings", AuditObjectType.IDENTITY_MANAGEMENT_SETTINGS, AuditOperation.UPDATE));

		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		updateAudit.setAuthentication(ctx);

		// true selects merge semantics: any connection field left out of the body keeps the value
		// from the stored connection.
		updateIDP(request, true,  ctx, updateAudit);

		Audit readAudit = new Audit("Read identity management settings","Cannot read identity management settings", AuditObjectType.IDENTITY_MANAGEMENT_SETTINGS, AuditOperation.READ);
		internalGet(request, ctx, readAudit);

		if (readAudit.isFailure())
			audits.add(readAudit);
	}

	protected void dispatchDelete(RESTRequest request) {
	}

	@Override
	protected void dispatchGet(RESTRequest request) {
		Audit audit = new Audit("Read identity management settings","Cannot read identity management settings", AuditObjectType.IDENTITY_MANAGEMENT_SETTINGS, AuditOperation.READ);
		request.setAudit(audit);

		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

		internalGet(request, ctx, audit);
	}

	private void internalGet(RESTRequest request, PermissionContext ctx, Audit audit) {
		audit.setAuthentication(ctx);
		// The load is skipped when idcsConnection is already set. After updateIDP stores a new
		// external connection, the response shows that in-memory connection instead of reloading
		// it; after a switch to internal the field is still null, so the settings are reloaded.
		if (idcsConnection==null)
			try {
				IdentityManagementService idmService = ServiceLocator.getInstance().getIdentityManagementService();
				UserService userService = ServiceLocator.getInstance().getUserService();

				identityManagement = idmService.getIdentityManagement();
				idcsConnection = idmService.getIDCSConnection(false);

				// The default local admin is the identifier of the user named "admin" when one
				// exists, otherwise the id of the requesting user.
				User admin = userService.getUser("admin",ctx);
				defaultLocalAdminUser = admin != null ? admin.getIdentifier() : request.getUserId();

				audit.setSuccess();
			} catch(HubPermissionException ex) {
				audit.setFail();
				throw new RESTInternalServerException(request.localize(new LocalizableMessage("Error getting Identity Management Details")));
			} catch(HubRuntimeException ex) {
				throw new RESTInternalServerException(request.localize(new LocalizableMessage("Error getting Identity Management Details")));
			}
		super.dispatchGet(request);
	}

	private void updateIDP(RESTRequest request, boolean update, PermissionContext ctx, Audit audit) {
		try {
			IdentityManagementService service = ServiceLocator.getInstance().getIdentityManagementService();
			PermissionService permissions = ServiceLocator.getInstance().getPermissionService();
			UserService userService = ServiceLocator.getInstance().getUserService();
			// The body is parsed against the descriptor, and only the first object in it is used.
			JSONObject json = request.<JSONObject>getRequestObjects(DESCRIPTOR).get(0);

			// The permission is checked before any setting is read or changed; a denial reaches
			// the outer catch and becomes a 403.
			permissions.assertPermission(ctx, SecuredOperation.CHANGE_IDENTITY_MANAGEMENT);

			DecodingEncoder encoder = ServiceLocator.getInstance().getEncoderService().getDefaultEncoder();

			// The stored type and connection are captured before any change, for PATCH merging and
			// for the store call on the IDCS path.
			IdentityManagement existingIdm = service.getIdentityManagement();
			IDCSConnection oldConnection = service.getIDCSConnection(false);

			String idm = json.getString(STR_IDM_TYPE);

			// The URL is checked for form and port before the XSS check below, and only when the
			// body includes it.
			if (json.has(STR_OAUTH_AUTH_SERVER_URL))
				validateExternalUrl(request,STR_OAUTH_AUTH_SERVER_URL, json.getString(STR_OAUTH_AUTH_SERVER_URL) );

			// Example: a PATCH carrying only client_id keeps the old URL and audience, while a PUT
			// with the same body sets both to null.
			String idcsURl = json.has(STR_OAUTH_AUTH_SERVER_URL)?
					validateXSS(request, STR_OAUTH_AUTH_SERVER_URL, json.getString(STR_OAUTH_AUTH_SERVER_URL)):
						(!update || oldConnection==null? null:oldConnection.getUrl());
			if (json.has(STR_OAUTH_AUTH_SERVER_URL))
				audit.addDetail(STR_OAUTH_AUTH_SERVER_URL,idcsURl);

			String clientId = json.has(STR_OAUTH_CLIENT_ID)?validateXSS(request, STR_OAUTH_CLIENT_ID, json.getString(STR_OAUTH_CLIENT_ID)):
				(!update || oldConnection==null? null:oldConnection.getClientId());
			if (json.has(STR_OAUTH_CLIENT_ID))
				audit.addDetail(STR_OAUTH_CLIENT_ID,clientId);

			String audience = json.has(STR_CLIENT_AUD)?
					validateXSS(request, STR_CLIENT_AUD, json.getString(STR_CLIENT_AUD)):
						(!update || oldConnection == null ? null : oldConnection.getAudience());
			if (json.has(STR_CLIENT_AUD))
				audit.addDetail(STR_CLIENT_AUD,audience);

			// A new secret is encoded with the default encoder before it is kept, and the audit
			// records only "update", never the value. A PATCH without a secret keeps the old
			// encoded value; a PUT without one leaves it null.
			String clientSecretEncoded = null;
			if (json.has(STR_OAUTH_CLIENT_SECRET)) {
				clientSecretEncoded = encoder.encodeToString(json.getString(STR_OAUTH_CLIENT_SECRET));
				audit.addDetail(STR_OAUTH_CLIENT_SECRET,"update");
			} else if (update && (oldConnection != null))
				clientSecretEncoded = oldConnection.getClientSecretEncoded();

			// Unlike the connection fields, the admin user is never taken from stored settings; it
			// must be in the body.
			String adminUsername = json.has(STR_LOCAL_ADMIN_USER)?validateXSS(request, STR_LOCAL_ADMIN_USER, json.getString(STR_LOCAL_ADMIN_USER)):null;
			audit.addDetail(STR_LOCAL_ADMIN_USER,adminUsername);
			String pwd = json.optString(STR_LOCAL_ADMIN_PWD);
			if (pwd!=null && pwd.length()>0)
				audit.addDetail(STR_LOCAL_ADMIN_PWD,"update");

			IdentityManagement updatedIdm = null;

			try {
				// The name is matched case-insensitively; for example "internal" becomes INTERNAL,
				// and a name with no matching constant gives a 400.
				updatedIdm = IdentityManagement.valueOf(idm.toUpperCase());
			} catch(IllegalArgumentException ex){
				throw new RESTBadRequestException(request.localize(new LocalizableMessage("Unknown Identity Management type {0}", idm)));
			}

			// Switching to internal needs an existing hub administrator account and a password
			// that passes the password checks, because every other account is disabled further
			// down.
			if (updatedIdm==IdentityManagement.INTERNAL) {
				audit.addDetail("identity management","internal");
				if (adminUsername==null)
					throw new RESTBadRequestException(request.localize(new LocalizableMessage("Must provide local_admin_user when setting Identity Management to Internal")));
				if (pwd==null)
					throw new RESTBadRequestException(request.localize(new LocalizableMessage("Must provide local_admin_password when setting Identity Management to Internal")));

				AuthenticationEntity adminUser = userService.getAuthEntity(adminUsername, ctx);
				if (adminUser==null || !adminUser.isUser() || !adminUser.isHubAdmin())
					throw new RESTBadRequestException(request.localize(new LocalizableMessage("User {0} is not a valid user with hub administrator privileges", adminUsername)));

				List<WebMessage> messages = userService.checkPassword(adminUser,pwd,false);
				// Password problems are joined with ", " and the leading separator is cut off; for
				// example two problems a and b give "a, b".
				if (messages.size()>0) {
					StringBuilder message = new StringBuilder();
					for(WebMessage m : messages)
						message.append(", ").append(request.localize(m));
					throw new RESTBadRequestException(request.localize(new LocalizableMessage("Problems with password: {0}",message.substring(2))));
				}

				// Internal identity management stores a connection whose fields are all null.
				IDCSConnection updatedConn = new IDCSConnection(null, null, null, null, null, null);

				service.updateIDCSConnection(updatedIdm, updatedConn, ctx);
				userService.resetUserPassword(adminUsername, pwd, false,ctx);
				AuthenticationToken auth = WebUtil.getAuthenticationToken(request.getHttpRequest());
				// A caller holding an authentication token gets a new session whose token is made
				// for the chosen admin user.
				if (auth!=null) {
					WebUtil.invalidateSession(request.getHttpRequest());
					WebUtil.setAuthenticationToken(request.getHttpRequest(), request.getHttpResponse(), AuthenticationToken.makeTokenForUser(adminUser));
				}
				// Only the chosen admin stays enabled; all other users and all external API
				// clients are disabled.
				userService.disableAllUsersExcept(adminUser.getId(), ctx);
				userService.disableAllExternalAPIClients( ctx);
				audit.setSuccess();
			} else {
				// The logout URL is the server URL with "/oauth2/v1/userlogout" appended, or null
				// when there is no server URL.
				String logoutUrl = idcsURl!=null?idcsURl + "/oauth2/v1/userlogout" : null;

				IDCSConnection updatedConn = new IDCSConnection(idcsURl, clientId, clientSecretEncoded, audience, logoutUrl, encoder);
				updatedConn.setAuthorized(false);

				// The connection is only initialised and tested for IDCS; for EXTERNAL_APP_SERVER
				// it is stored without a check.
				if (updatedIdm==IdentityManagement.EXTERNAL_IDCS) {
					audit.addDetail("identity management","external");
					try {
						updatedConn.init();

						List<LocalizableMessage> errors = updatedConn.testConnection();
						// Test errors are joined with ", " in the same way as password problems
						// and added after the general message.
						if (errors.size()>0) {
							StringBuilder message = new StringBuilder();
							for(LocalizableMessage m : errors)
								message.append(", ").append(request.localize(m));
							throw new RESTBadRequestException(request.localize(new LocalizableMessage("Could not verify Identity Provider.")) + " " + message.substring(2));
						}

					} catch(MalformedURLException ex) {
						throw new RESTBadRequestException(request.localize(new LocalizableMessage("Malformed URL '{0}'",idcsURl)));
					}catch(OAuthCallException | ParseException | IOException ex) {
						log.error("Error verifying identity provider",ex);
						throw new RESTBadRequestException(request.localize(new LocalizableMessage("Could not verify Identity Provider.")));
					}
				}
				// The fields are set before the store, so the internalGet that follows returns
				// this connection and type without reloading.
				idcsConnection = updatedConn;
				identityManagement = updatedIdm;
				// IDCS is stored once the connection is authorized (IDCSAuthenticateAction).
				service.updateIDCSConnection(updatedIdm == IdentityManagement.EXTERNAL_IDCS ? existingIdm : updatedIdm, updatedConn, ctx);
				audit.setSuccess();
			}

		} catch(HubPermissionException ex) {
			throw new RESTForbiddenException();
		} catch(HubRuntimeException | HubEncodingException ex) {
			log.error("Error ",ex);
			throw new RESTInternalServerException(ex);
		}
	}

	/**
	 * Does the header or parameter value contain a character which might indicate an XSS attack  
	 * @param request
	 * @param name the name of the header or parameter
	 * @param value the value that was presented
	 * @return the value, if it passed the check
	 * @throws RESTBadRequestException
	 */
	private String validateXSS(RESTRequest request, String name, String value) throws RESTBadRequestException {
		// Any runtime failure from the check becomes a 400 that names the attribute but does not
		// echo its value.
		try {
			WebUtil.checkTextForXSS(value);
		} catch(HubRuntimeException excp) {
			throw new RESTBadRequestException(request.localize(new LocalizableMessage("Request attribute {0} contained illegal characters",name)));
		}
		return value;
	}

	/**
	 * Reject a malformed external URL or one using a privileged port other than 80 or 443
	 * @param request
	 * @param name the name of the property or parameter
	 * @param strUrl the value of the url that was presented
	 */
	private void validateExternalUrl(RESTRequest request, String name, String strUrl) {
		try {
			URL url = new URL(strUrl);
			int port = url.getPort();
			// getPort returns -1 when the URL has no explicit port, so such URLs pass. Ports 80,
			// 443 and any port from 1024 up pass too; for example 22 is rejected and 8443 is
			// accepted.
			if ((port>0 && port<1024) && port!=80 && port!=443)
				throw new RESTBadRequestException(request.localize(new LocalizableMessage("Request attribute {0} has invalid port",name)));
		} catch(MalformedURLException excp) {
			throw new RESTBadRequestException(request.localize(new LocalizableMessage("Request attribute {0} is invalid",name)));
		}
	}
}
