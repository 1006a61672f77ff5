package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.idcs.OAuthCallException;
import com.oracle.determinations.hub.idcs.OAuthTokenValidator;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.util.json.JSONException;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and writes the identity-management configuration properties and builds IDCS connections
 * from them.
 */
public class IdentityManagementService {

	/** indicates which identity is managing the logins */
	public static final String PROP_NAME_EXTERNAL_MANAGED_IDENTITY = "externally_managed_identity";
	
	/** indicates the logout URL if external identity management is in use */
	public static final String PROP_NAME_EXTERNAL_LOGOUT = "external_logout_url";

	/** IDCS client ID */
	public static final String PROP_NAME_IDCS_CLIENT = "idcs_client_id";
	
	/** IDCS client secret */
	public static final String PROP_NAME_IDCS_CLIENT_SEC = "idcs_client_sec";
	
	/** IDCS audience */
	public static final String PROP_NAME_IDCS_AUD = "idcs_audience";

	/** IDCS URL */
	public static final String PROP_NAME_IDCS_URL = "idcs_url";
	
	/**
	 * These are the property names fetched together by getIDCSConnection. updateIDCSConnection
	 * writes all of them, except the managed-identity entry when no identity type is given.
	 */
	public static final String[] IDENTITY_MGMT_PROPERTIES_SET = {
		PROP_NAME_EXTERNAL_MANAGED_IDENTITY,
		PROP_NAME_EXTERNAL_LOGOUT,
		PROP_NAME_IDCS_URL,
		PROP_NAME_IDCS_CLIENT,
		PROP_NAME_IDCS_CLIENT_SEC,
		PROP_NAME_IDCS_AUD
	};
	
	/** the config property DB  */
	private final ConfigPropertyDAO configPropertyDAO;
	
	/** the permission service */
	private final PermissionService permissionService;
	
	/** the encoder service */
	private final EncoderService encoderService;
	
	/** the memcached data service */
	private final MemcachedDAO memcachedDAO;
	
	/**
	 * constructor
	 * @param configPropertyDAO a config property DAO
	 * @param permissionService a permission service
	 * @param encoderService a encoder service
	 * @param memcachedDAO a memcached data service
	 */
	public IdentityManagementService(final ConfigPropertyDAO configPropertyDAO,
		final PermissionService permissionService, final EncoderService encoderService, 
		final MemcachedDAO memcachedDAO) {
		this.configPropertyDAO = configPropertyDAO;
		this.permissionService = permissionService;
		this.encoderService = encoderService;
		this.memcachedDAO = memcachedDAO;
	}
	
	/**
	 * reinitialize this service instance after a configuration update
	 * @throws HubRuntimeException if an error occurs
	 */
	private void init() throws HubRuntimeException {
		
	}
	
	/**
	 * get an IDCS connection from the configured properties
	 * @return an IDCS connection
	 * @throws HubRuntimeException if an exception occurs creating the validator
	 */
	public IDCSConnection getIDCSConnection() throws HubRuntimeException {
		return getIDCSConnection(true);
	}

	/**
	 * get an IDCS connection from the configured properties
	 * @param init initialize the connection, should remote calls be required
	 * @return an IDCS connection
	 * @throws HubRuntimeException if an exception occurs creating the validator
	 */
	public IDCSConnection getIDCSConnection(boolean init) throws HubRuntimeException {
		
		// A property that is absent, or present with a null value, leaves its matching local at
		// null.
		Map<String, Property> props = configPropertyDAO.getPropertySet(IDENTITY_MGMT_PROPERTIES_SET, false);
		
		String url =null;
		String clientId =null;
		String clientSecret =null;
		String audience =null;
		String logoutUrl = null;	
		// The connection stays unauthorized unless the check below finds the IDCS identity type.
		boolean auth = false;
		
		// auth is set only when the managed-identity property is present, the URL property has a
		// value, and the stored index maps to EXTERNAL_IDCS.
		if (props.containsKey(PROP_NAME_EXTERNAL_MANAGED_IDENTITY) && !props.get(PROP_NAME_EXTERNAL_MANAGED_IDENTITY).isValueNull()
				&& props.containsKey(PROP_NAME_IDCS_URL) && !props.get(PROP_NAME_IDCS_URL).isValueNull()) {
			IdentityManagement managedIdentity = IdentityManagement.getIdentityManagement(props.get(PROP_NAME_EXTERNAL_MANAGED_IDENTITY)
					.getIntegerValue());
			auth =  (IdentityManagement.EXTERNAL_IDCS == managedIdentity);
		}
		
		if (props.containsKey(PROP_NAME_IDCS_URL) && !props.get(PROP_NAME_IDCS_URL).isValueNull()) {
			url = props.get(PROP_NAME_IDCS_URL).getStringValue();
		}
		if (props.containsKey(PROP_NAME_IDCS_CLIENT) && !props.get(PROP_NAME_IDCS_CLIENT).isValueNull()) {
			clientId = props.get(PROP_NAME_IDCS_CLIENT).getStringValue();
		}
		if (props.containsKey(PROP_NAME_IDCS_CLIENT_SEC) && !props.get(PROP_NAME_IDCS_CLIENT_SEC).isValueNull()) {
			clientSecret = props.get(PROP_NAME_IDCS_CLIENT_SEC).getStringValue();
		}
		if (props.containsKey(PROP_NAME_IDCS_AUD) && !props.get(PROP_NAME_IDCS_AUD).isValueNull()) {
			audience = props.get(PROP_NAME_IDCS_AUD).getStringValue();
		}
		if (props.containsKey(PROP_NAME_EXTERNAL_LOGOUT) && !props.get(PROP_NAME_EXTERNAL_LOGOUT).isValueNull()) {
			logoutUrl = props.get(PROP_NAME_EXTERNAL_LOGOUT).getStringValue();			
		}
		
		// Every checked failure from building or initializing the connection is rewrapped as
		// HubRuntimeException.
		try {
			IDCSConnection c = new IDCSConnection(url, clientId, clientSecret, audience, logoutUrl, encoderService.getDefaultEncoder());
			// The authorized flag is set on every connection. With init false, c.init() is skipped
			// and the connection is returned as built.
			c.setAuthorized(auth);
			if (init) {
				c.init();
			}
			return c;
		} catch (JSONException | OAuthCallException | ParseException | IOException | HubEncodingException e) {
			throw new HubRuntimeException("error initilizing tokenValidator", e);
		}				
	}

	/**
	 * get the IDCS token validator if one is configured
	 * @return the IDCS token validator, or null if there isn't one configured
	 * @throws HubRuntimeException if an exception occurs creating the validator
	 */
	public OAuthTokenValidator getTokenValidator() throws HubRuntimeException {
		// The connection is always initialized before its validator is read.
		IDCSConnection conn = getIDCSConnection(true);
		return (conn != null) ? conn.getTokenValidator() : null;		
	}

	/**
	 * determine if an external identity manager is being used for logins
	 * @return the identity management type
	 * @throws HubRuntimeException if an error occurs
	 */
	public IdentityManagement getIdentityManagement() throws HubRuntimeException {
		// A null stored value means logins are managed internally.
		Property p = configPropertyDAO.getProperty(PROP_NAME_EXTERNAL_MANAGED_IDENTITY, true);
		return p.isValueNull() ? IdentityManagement.INTERNAL : 
			IdentityManagement.getIdentityManagement(p.getIntegerValue());
	}
	
	/**
	 * update the IDCS connection configuration
	 * @param idm the way the logins are managed
	 * @param updatedConn the updated conn
	 * @param ctx the permission context
	 * @throws HubRuntimeException if an exception occurs 
	 * @throws HubPermissionException if the user does not have the required permission
	 */
	public void updateIDCSConnection(IdentityManagement idm, final IDCSConnection updatedConn, 
		final PermissionContext ctx)throws HubRuntimeException, HubPermissionException {
		// These asserts only run with assertions enabled. Without them, a null connection fails
		// later on its first getter.
		assert updatedConn != null;
		assert ctx != null;
		
		// Permission is checked before any property is built, so a refused caller changes nothing.
		permissionService.assertPermission(ctx, SecuredOperation.CHANGE_IDENTITY_MANAGEMENT);
		
		Set<Property> props = new HashSet<>();
		
		// A null idm leaves the stored identity type untouched. The five connection properties are
		// always written, even when their values are null.
		if (idm != null) {
			props.add(new Property(PROP_NAME_EXTERNAL_MANAGED_IDENTITY, idm.index, Property.TYPE_INTEGER));
		}
		props.add(new Property(PROP_NAME_EXTERNAL_LOGOUT, updatedConn.getLogoutUrl(), Property.TYPE_STRING));
		props.add(new Property(PROP_NAME_IDCS_URL, updatedConn.getUrl(), Property.TYPE_STRING));
		props.add(new Property(PROP_NAME_IDCS_CLIENT, updatedConn.getClientId(), Property.TYPE_STRING));
		// The secret is stored in the encoded form the connection supplies, not as plain text.
		props.add(new Property(PROP_NAME_IDCS_CLIENT_SEC, updatedConn.getClientSecretEncoded(), Property.TYPE_STRING));
		props.add(new Property(PROP_NAME_IDCS_AUD, updatedConn.getAudience(), Property.TYPE_STRING));
				
		configPropertyDAO.updateProperties(props);
		
		init();
				
		//send a message to all other nodes to update their local i/m configuration.
		if (memcachedDAO.isEnabled()) {
			// Other nodes are told only when memcached is enabled. The message is sent
			// asynchronously, so this method returns without waiting for them.
			memcachedDAO.sendIdentityManagementChangeMessageAsync();
		}
	}

	/**
	 * gets the URL for logout for the external identifier if one has been configured
	 * @return the URL for the logout, or null is one hasn't been configured for an externally managed identifier
	 * @throws HubRuntimeException if an error occurs 
	 */
	public String getExternalLogoutURL() throws HubRuntimeException {
		// This returns the stored string as is, which may be null when no logout URL has been
		// configured.
		return configPropertyDAO.getProperty(PROP_NAME_EXTERNAL_LOGOUT, true).getStringValue();
	}

	/**
	 * Creates a default IDCS redirect URL from the current servlet URL context; in particular
	 * this will strip "/opa-hub" from the context path.
	 * 
	 * @param request the servlet request required to derive the context path
	 * @return the default setting
	 */
	public static String getDefaultIDCSAudience(final HttpServletRequest request) {
		assert request != null;
		
		// The scheme follows request.isSecure(), not any forwarded header.
		StringBuilder b = new StringBuilder(request.isSecure() ? "https://" : "http://");
		// we potentially should use X-Forwarded-Host, or X-Fowarded-Server, but not both!
		b.append(request.getServerName());
		if ((request.isSecure() && (request.getServerPort() != 443))
				|| (!request.isSecure() && (request.getServerPort() != 80))) {
			b.append(":").append(request.getServerPort());
		}
		// replaceAll uses a regex and replaces every occurrence. For example, "/opa-hub" becomes
		// "/" and "/site/opa-hub" becomes "/site/". A root context path of "" stays "".
		String cp = request.getContextPath().replaceAll("/opa-hub", "/");
		b.append(cp);
		return b.toString();
	}
	
	/**
	 * @return <code>true</code> if the login identity is externally (to Hub) managed, <code>false</code> otherwise.
	 * @throws HubRuntimeException if an internal error occurs
	 */
	public boolean isExternallyManagedIdentity() throws HubRuntimeException {
		return getIdentityManagement() != IdentityManagement.INTERNAL;
	}
	
	/**
	 * Checks that the login is not externally managed
	 * @throws HubRuntimeException if an internal error occurs or if it's an external ID manager
	 */
	public void checkNotExternallyManagedIdentity() throws HubRuntimeException {
		if (isExternallyManagedIdentity())
			throw new HubRuntimeException("User identity is being externally managed");
	}
}
