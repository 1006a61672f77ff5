/*
 * Handles encrypted POST requests from a runtime: each body is a compact JWE that is decrypted
 * with a shared key into a JSON request, rejected if its "iat" is too old, and routed by its
 * "action" field. The routes check cookies, bearer tokens or user passwords against role bits, or
 * return rulebase bytes, configuration or integration settings, or a bearer token, or record
 * runtime events. Authentication routes answer through handleAuthenticateResponse with a JSON
 * verdict. Activation identifiers are turned into a workspace so role checks can be scoped to it.
 * A listener registered in init and removed in destroy keeps the identity-management mode and the
 * optional external token validator current.
 */
package com.oracle.determinations.hub.web;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jwt.JWTClaimsSet;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthTokenValidator;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.service.CustomerLoggingService;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.OperationDAO;
import com.oracle.determinations.hub.util.AuthenticationTokenWrapper;
import com.oracle.determinations.hub.util.WebAuthorizationUtil;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeIntegrationConfiguration;
import com.oracle.determinations.util.configuration.RuntimeIntegrationOperation;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.crypto.SecretKey;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeAuthenticatorServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LogManager.getLogger(RuntimeAuthenticatorServlet.class);
	
	/**
	 * Set in init and cleared in destroy; it is the source of identity-management change events.
	 */
	private HubRuntimeMonitor monitor = null;
	private HubRuntimeIdentityManagerChangeListener identityListener;

	/**
	 * Replaced by updateIdentityManagement, whether from init or from the monitor's listener
	 * callback.
	 */
	private IdentityManagement identityManagement;
	/**
	 * Null unless the mode is EXTERNAL_IDCS and the validator lookup succeeded; the bearer-token
	 * fallback reads it to decide whether that fallback is possible.
	 */
	private OAuthTokenValidator idcsTokenValidator = null;
	
	/**
	 * 300,000 ms, used both as the maximum age of an incoming request relative to its "iat" and as
	 * the lifetime written into each verdict's "expires".
	 */
	static final long EXPIRY_MILLIS = 5 * 60 * 1000;
	
	public void init(ServletConfig config) throws ServletException {
		log.warn("RuntimeAuthenticatorServlet started");
		// The anonymous listener calls back into this instance through this reference.
		final RuntimeAuthenticatorServlet servlet = this;
		
		monitor = HubRuntimeMonitor.getInstance();
		identityListener = new HubRuntimeIdentityManagerChangeListener() {
			@Override
			public void notify(HubRuntimeIdentityManagerChangeEvent event) {
				servlet.updateIdentityManagement(event.identityManagement);
			}
		};
		
		// Registering returns the current mode, which is applied at once so the fields are set
		// before the first request; later changes arrive through notify.
		updateIdentityManagement(monitor.addIdentityManagementChangeListener(identityListener));
	}
	
	public void destroy() {
		log.warn("Destroying authentication filter");
		// Unregistering stops further callbacks into this instance.
		monitor.removeIdentityManagementChangeListener(identityListener);
		monitor = null;
	}
	
	private void updateIdentityManagement(IdentityManagement identityManagement) {
		this.identityManagement = identityManagement;
		// Cleared before the mode check so that switching away from external identity leaves no
		// validator behind; if the lookup below throws, it stays null and the bearer fallback
		// answers "expired".
		this.idcsTokenValidator = null;
		log.info("Identity management switched to " + identityManagement.toString());
		if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
			try {
				this.idcsTokenValidator = ServiceLocator.getInstance().getIdentityManagementService().getTokenValidator();
			} catch (HubRuntimeException e) {
				log.error("Error updating IDCS Connection", e);
			}
		}
	}
	
	/**
	 * Maps the verdict to a status: "ok" gives 200, "forbid" 403, "expired" 401, and any other
	 * value 500 after logging. The JSON body always carries id (possibly null), allow and expires;
	 * for example, at 1,000,000 ms now the body says expires 1,300,000.
	 */
	private void handleAuthenticateResponse(String id, String allow, HttpServletResponse response) throws IOException {
		switch (allow) {
		case "ok":
			response.setStatus(HttpServletResponse.SC_OK);
			break;
		case "forbid":
			log.info("request forbidden");
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			break;
		case "expired":
			log.info("request has expired credentials");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			break;
		default:
			log.error("unrecognised auth type: " + allow);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			break;
		}
		response.setContentType("application/json; charset=UTF-8");
		
		// Closing the stream in try-with-resources ends the response body.
		try (OutputStream os = response.getOutputStream()) {
			JSONObject result = new JSONObject();
			result.put("id", id);
			result.put("allow", allow);
			result.put("expires", System.currentTimeMillis() + EXPIRY_MILLIS);
			os.write(result.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
	
	private boolean handleProxyRequest(JSONObject request, HttpServletResponse response) throws IOException {
		return false;
	}
	
	/**
	 * cookieAuth: the cookie is parsed as a JWT and turned into an authentication token; with no
	 * claims the token stays null. Role bits 11 are checked within the workspace when an
	 * identifier was given, otherwise across any collection.
	 */
	private void handleCookieAuthV1(JSONObject request, HttpServletResponse response) throws IOException {
		if (handleProxyRequest(request, response)) {
			return;
		}
		
		String cookie = request.getString("cookie");
		// Resolved outside the try, so a failure here reaches doPost's catch and becomes a 400
		// rather than the 500 below.
		String workspace = getWorkspaceForActivationIdentifier(request.optString("identifier", null));
		DeploymentService deploymentService = DeploymentService.fromString(request.getString("deploymentService"));
		
		try {
			JWTClaimsSet claims = WebAuthorizationUtil.getJWTClaims(cookie);
			AuthenticationToken auth = null;
			if (claims != null) {
				AuthenticationTokenWrapper wrapper = WebAuthorizationUtil.getAuthenticationTokenFromJWTClaims(claims);
				auth = wrapper.auth;
			}
			String allow;
			// The deployment service is checked first: any service other than DS_SOAP_REGISTRY is
			// forbidden even with a valid cookie, and "expired" is only possible for that service.
			if (deploymentService != DeploymentService.DS_SOAP_REGISTRY) 
				allow = "forbid";
			else if (auth != null)
				allow = ((workspace != null) ? auth.hubCollectionMatchesAnyRoles(workspace, 11) : auth.matchesAnyRoles(11)) ? "ok" : "forbid";
			else
				allow = "expired";
			handleAuthenticateResponse(auth != null ? auth.getUserName() : null, allow, response);
		}
		catch (Exception ex) {
			// Any failure while reading the cookie or checking roles gives a bare 500 with no JSON
			// verdict.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Maps an activation identifier to its collection name, trying the deployment-version forms
	 * first and the module-version form second; an identifier matching neither throws
	 * HubRuntimeException. A null identifier returns null, meaning no workspace scoping. Lookups
	 * use the internal system permission context rather than the caller's.
	 */
	private String getWorkspaceForActivationIdentifier(String id) {
		if (id == null) {
			return null;
		}
		
		PermissionContext ctx = PermissionContext.getInternalSystemPermissionContext();
		
		Integer deploymentVersionId = tryGetDeploymentVersionFromIdentifier(id);
		if (deploymentVersionId != null) {
			com.oracle.determinations.hub.service.DeploymentService deployments = ServiceLocator.getInstance().getDeploymentService();
			DeploymentDAO deploymentDAO = ServiceLocator.getInstance()._getDeploymentDAO();
			// For the four-part "dv" form the id comes straight from the string and was never
			// looked up, so the version can be missing here.
			DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deploymentVersionId);
			if (version == null) {
				throw new RuntimeException("Unable to locate deployment version for " + id);
			}
			int deploymentId = version.getDeploymentId();
			Deployment d = deployments.getDeploymentSummary(deploymentId, ctx);
			return d.getCollection();
		}

		Integer moduleVersionId = tryGetModuleVersionFromIdentifier(id);
		if (moduleVersionId != null) {
			ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
			return moduleService.getCollectionForModuleVersionId(moduleVersionId, ctx);
		}
		
		throw new HubRuntimeException("Unsupported activation identifier");
	}
	
	/**
	 * Returns false only when no external validator is configured, leaving the caller to answer;
	 * otherwise it always writes a verdict itself and returns true. The token's subject is used to
	 * load the authentication entity and record the login.
	 */
	private boolean handleTokenAuthIDCS(int requiredRoleBits, String workspace, String securityToken, HttpServletResponse response) throws IOException {
		UserService userService = ServiceLocator.getInstance().getUserService();
		OAuthTokenValidator validator = idcsTokenValidator;
		if (validator == null) {
			return false;
		}
		
		String identifier = null;
		try {
			identifier = validator.validateAccessToken(securityToken, true, "determinations-server").getSubject();
			AuthenticationEntity client = userService.getAuthEntityAndRecordLogin(identifier);
			// The role check uses the same bits and workspace as the first token attempt, so the
			// outcome is the same kind of decision as for a native token.
			if (!client.getPermissions().matchesAnyRoles(requiredRoleBits, workspace)) {
				log.info("Access denied");
				handleAuthenticateResponse(client.getIdentifier(), "forbid", response);
			}
			else {
				handleAuthenticateResponse(client.getIdentifier(), "ok", response);
			}
		}
		catch (InvalidTokenException e) {
			// An invalid token, a failed login and an entity lookup error all become "forbid" with
			// a null id; only the last is logged as an error.
			log.info("Invalid bearer token");
			handleAuthenticateResponse(null, "forbid", response);
		}
		catch (LoginFailedException e) {
			handleAuthenticateResponse(null, "forbid", response);
		}
		catch (HubRuntimeException e) {
			log.error("error getting API Client", e);
			handleAuthenticateResponse(null, "forbid", response);
		}
		
		return true;
	}
	
	/**
	 * bearerAuth: chooses the required role bits from the deployment service and verifies the
	 * token with the security token service. If that token has expired, the same token is tried
	 * against the external validator; with no validator the answer is "expired".
	 */
	private void handleTokenAuthV1(JSONObject request, HttpServletResponse response) throws IOException {
		if (handleProxyRequest(request, response)) {
			return;
		}
		
		String token = request.getString("token");
		String workspace = getWorkspaceForActivationIdentifier(request.optString("identifier", null));
		DeploymentService deploymentService = DeploymentService.fromString(request.getString("deploymentService"));

		// Declared before the try so the expired-token catch can use it; any channel other than
		// the listed ones returns from the default branch, so by the time verifyToken can throw
		// the value is 8 or 32.
		int requiredRoleBits = 0;
		try {
			switch (deploymentService) {
			case ASSESS_SERVICES:
			case SWAGGER_ASSESS:
			case INTERVIEW_SERVICE:
				requiredRoleBits = 8;
				break;
			case CHATSERVICE:
				requiredRoleBits = 32;
				break;
			default:
				log.error("Unhandled deployment service channel: " + deploymentService.toString());
				handleAuthenticateResponse(null, "forbid", response);
				return;
			}
			
			AuthenticationEntity entity = ServiceLocator.getInstance().getSecurityTokenService().verifyToken(token);
			boolean found = entity.getPermissions().matchesAnyRoles(requiredRoleBits, workspace);
			handleAuthenticateResponse(entity.getIdentifier(), found ? "ok" : "forbid", response);
		}
		catch (LoginTokenExpiredException ex) {
			if (!handleTokenAuthIDCS(requiredRoleBits, workspace, token, response)) {
				handleAuthenticateResponse(null, "expired", response);
			}
		}
		catch (Exception ex) {
			// Any other failure, including an unknown deployment service string reaching the
			// switch, gives a bare 500.
			log.error("Error authenticating token", ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * dsbasic: authenticates a user name and password and allows the request only with role bit 8
	 * in the resolved workspace. A failed login gives "forbid" with a null id.
	 */
	private void handleDSBasicV1(JSONObject request, HttpServletResponse response) throws IOException {
		if (handleProxyRequest(request, response)) {
			return;
		}
		
		String userName = request.getString("user");
		String password = request.getString("password");
		String workspace = getWorkspaceForActivationIdentifier(request.optString("identifier", null));
		// Stays false whenever authentication throws, so every failed login ends as "forbid".
		boolean allow = false;
		try {
			AuthenticationEntity user;
			try {
				user = ServiceLocator.getInstance().getUserService().authenticateAndGetClient(userName, password);
				allow = user.getPermissions().matchesAnyRoles(8, workspace);
			}
			catch (LoginFailedException ex) {
				// Only a failure that reports a lock is audited here; an ordinary wrong password
				// is not.
				if (ex.getLocked()) {
					Audit audit = new Audit(
							"Authenticated user",
							String.format("Login failed for '%s' and authentication has been locked", userName),
							AuditObjectType.USER,
							AuditOperation.AUTHENTICATE);
					audit.setFail("Incorrect passwords have locked authentication");
					audit.commit();
				}
				
				user = null;
			}
			handleAuthenticateResponse(user != null ? user.getIdentifier() : null, allow ? "ok" : "forbid", response);
		}
		catch (Exception ex) {
			log.error("Error authenticating dsbasic", ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * config: "etags" and "refresh" are optional (refresh defaults to false), and "version" falls
	 * back to the literal below when absent; the result object is written back as UTF-8 JSON.
	 */
	private void handleConfigV1(JSONObject request, HttpServletResponse response) throws IOException {
		RuntimeConfigurationService configService = ServiceLocator.getInstance().getRuntimeConfigurationService();
		
		JSONObject etags = request.optJSONObject("etags");
		boolean refresh = request.optBoolean("refresh");
		String version = request.optString("version", "12.2.16");
		
		JSONObject config = configService.getConfigV1(version, etags, refresh, 1);
		
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");
		try (OutputStream os = response.getOutputStream()) {
			os.write(config.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Accepts two shapes. "name:number" is resolved through the DAO: for example "loans:3" finds
	 * deployment "loans", then its version numbered 3, and returns that version's id, or null if
	 * either is missing. "a:b:dv:42" returns 42 with no lookup. Any other part count, or a
	 * four-part form without "dv", gives null; a non-numeric number part throws
	 * NumberFormatException. Because split drops trailing empty strings, "a:b:dv:" has three parts
	 * and gives null.
	 */
	public static Integer tryGetDeploymentVersionFromIdentifier(String identifier) {
		String[] parts = identifier.split(":");
		if (parts.length == 2) {
			DeploymentDAO deploymentDAO = ServiceLocator.getInstance()._getDeploymentDAO();
			Deployment deployment = deploymentDAO.findDeployment(parts[0]);
			if (deployment == null) {
				return null;
			}
			
			DeploymentVersion version = deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), Integer.valueOf(parts[1]));
			if (version == null) {
				return null;
			}
			
			return version.getId();
		}
		if (parts.length != 4) {
			return null;
		}
		if (!parts[2].equals("dv")) {
			return null;
		}
		return Integer.valueOf(parts[3]);
	}
	
	/**
	 * Only the four-part form with "mv" third matches, for example "a:b:mv:7" gives 7; no lookup
	 * is done.
	 */
	public static Integer tryGetModuleVersionFromIdentifier(String identifier) {
		String[] parts = identifier.split(":");
		if (parts.length != 4) {
			return null;
		}
		if (!parts[2].equals("mv")) {
			return null;
		}
		return Integer.valueOf(parts[3]);
	}
	
	/**
	 * rulebase: sends the rulebase bytes as octet-stream, or 404 when nothing is found. The
	 * identifier is read outside the try, and only HubRuntimeException becomes 500 here; other
	 * errors, such as a non-numeric version part, reach doPost and become 400.
	 */
	private void handleRulebaseV1(JSONObject request, HttpServletResponse response) throws IOException {
		String id = request.getString("identifier");
		try {
			if (handleProxyRequest(request, response)) {
				return;
			}
			
			byte[] data = null;

			// At most one of these is non-null, since the two-part form never matches the module
			// form and a four-part id cannot have both "dv" and "mv" as its third part.
			Integer deploymentVersionId = tryGetDeploymentVersionFromIdentifier(id);
			Integer moduleVersionId = tryGetModuleVersionFromIdentifier(id);

			if (deploymentVersionId != null) {
				// The deployment-version rulebase is only returned if the DAO reports it
				// activatable; a null record maps to null data and so to 404.
				data = Optional.ofNullable(ServiceLocator.getInstance()._getRulebaseDAO()
						.getRulebaseDeploymentVersionIfActivatable(deploymentVersionId)).map(r -> r.getData()).orElse(null);
			}
			else if (moduleVersionId != null) {
				data = ServiceLocator.getInstance().getModuleService().getModuleVersionRulebase(moduleVersionId);
			}
			
			if (data != null) {
				response.setContentType("application/octet-stream");
				try (OutputStream os = response.getOutputStream()) {
					os.write(data);
				}
				return;
			}
			else {
				log.info("Could not find rulebase {}", id);
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		catch (HubRuntimeException ex) {
			log.error("Rulebase request failed for " + id, ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * integration: builds the data-service configuration for a deployment version identifier. Only
	 * the deployment forms are accepted; anything else gives 404 before any lookup.
	 */
	private void handleIntegrationV1(JSONObject request, HttpServletResponse response) throws IOException {
		DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
		OperationDAO operationDAO = ServiceLocator.getInstance()._getOperationDAO();
		DeploymentDAO deploymentDAO = ServiceLocator.getInstance()._getDeploymentDAO();

		String identifier = request.getString("identifier");
		Integer deploymentVersionId = tryGetDeploymentVersionFromIdentifier(identifier);
		if (deploymentVersionId == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		try {
			DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deploymentVersionId);
			if (version == null) {
				log.info("Integration request version not found {}", identifier);
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			String dataServiceName = null;
			List<RuntimeIntegrationOperation> operations = new ArrayList<RuntimeIntegrationOperation>();
			
			// A data service is loaded only when the version is flagged as using one; otherwise
			// the configuration has a null name and an empty operation list.
			DataService dataService = (version.getDataServiceUsed() == DeploymentVersion.DATA_SERVICE_USED_TRUE) ? dataServiceService._getById(version.getDataServiceId()) : null;
			if (dataService != null) {
				dataServiceName = dataService.getName();
				for (Operation op: operationDAO.findOperationsForDeploymentVersion(version.getId())) {
					operations.add(new RuntimeIntegrationOperation(
							op.getType().getMappingType().getText(),
							op.getName(),
							op.getInvokeUrl(),
							op.getQueryParamNames(),
							op.isRegistered()));
				}
			}
			
			JSONObject config = new RuntimeIntegrationConfiguration(dataServiceName, operations).toJSON();
			
			response.setContentType("application/json");
			response.setCharacterEncoding("utf-8");
			try (OutputStream os = response.getOutputStream()) {
				os.write(config.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (HubRuntimeException | HubPermissionException ex) {
			log.error("Integration request failed", ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * events: processes each item by its "__" tag, "S" for statistics and "L" for a customer log
	 * entry; other tags are skipped. A failing log entry is logged and the loop continues, while
	 * an exception from statistics processing leaves the loop and reaches doPost. No body is
	 * written on success.
	 */
	private void handleRuntimeEventsV1(JSONObject request, HttpServletResponse response) throws IOException {
		// One handler per tenant, created with the service locator as its constructor argument.
		RuntimeStatsHandler statsHandler = TenantSingletons.getTenantSingleton(RuntimeStatsHandler.class, new Object[] { ServiceLocator.getInstance() });
		CustomerLoggingService loggingService = ServiceLocator.getInstance().getCustomerLoggingService();
		
		JSONArray items = request.getJSONArray("items");
		for (int idx = 0; idx < items.length(); ++idx) {
			JSONObject item = items.getJSONObject(idx);
			
			switch (item.getString("__")) {
			case "S":
				statsHandler.process(item);
				break;
			case "L":
				try {
					loggingService._addEntry(
							item.getLong("iat"), 
							item.getString("entryType"), 
							item.getString("code"), 
							item.getString("message"),
							item.getString("origin"));	
				} catch (HubRuntimeException ex) {
					log.error("Exception appending to hub log ", ex);
				}
				break;
				
			}
		}
	}
	
	/**
	 * generateBearerToken: delegates to the REST servlet's client-credential token creation. An
	 * unauthorized client gets 403; other failures reach doPost and become 400.
	 */
	private void handleBearerTokenGenerationV1(JSONObject request, HttpServletResponse response) throws IOException {
		try {
			String token = OPAHubRESTServlet.createClientCredentialAuthToken(request.getString("clientId"), request.getString("clientSecret"));
			JSONObject config = new JSONObject().put("token", token);
			
			response.setContentType("application/json");
			response.setCharacterEncoding("utf-8");
			try (OutputStream os = response.getOutputStream()) {
				os.write(config.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (RESTUnauthorizedException e) {
			log.info("Bearer token request was not authorized");
			
			response.setContentType("application/json");
			response.setCharacterEncoding("utf-8");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}
	
	/**
	 * Reads the whole body as UTF-8, parses it as a compact JWE and decrypts it with the shared
	 * secret key; any parse, decryption or JSON failure falls to the catch below as 400.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String jweString;
		try (InputStream in = req.getInputStream()) {
			jweString = new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
		}
		
		try {
			SecretKey jweKey = EncoderFactory.getJWESecretKey();
			DirectDecrypter decrypter = new DirectDecrypter(jweKey);

			JWEObject jweObject = JWEObject.parse(jweString);
			jweObject.decrypt(decrypter);

			String payload = jweObject.getPayload().toString();
			
			JSONObject request = new JSONObject(payload);

			// A request is accepted for five minutes after its "iat": with iat 1,000,000 the limit
			// is 1,300,000, so a request handled at 1,300,001 ms is rejected. An iat in the future
			// always passes this check.
			long expiry = request.getLong("iat") + EXPIRY_MILLIS;
			if (System.currentTimeMillis() > expiry) {
				log.warn("Expired internal request");
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String action = request.getString("action");
			// Every action except "config" is logged at info level.
			if (!action.equals("config")) {
				log.info("request {}", action);
			}
			switch (action) {
			case "cookieAuth":
				// Authentication for Runtime Browser
				handleCookieAuthV1(request, resp);
				break;
			case "bearerAuth":
				// Authentication for Runtime API
				handleTokenAuthV1(request, resp);
				break;
			case "generateBearerToken":
				handleBearerTokenGenerationV1(request, resp);
				break;
			case "dsbasic":
				// Authentication for Data Services
				handleDSBasicV1(request, resp);
				break;
			case "rulebase":
				// Get rulebase data
				handleRulebaseV1(request, resp);
				break;
			case "events":
				handleRuntimeEventsV1(request, resp);
				break;
			case "config":
				handleConfigV1(request, resp);
				break;
			case "integration":
				handleIntegrationV1(request, resp);
				break;
			default:
				log.error("Invalid operation: " + action);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				break;
			}
		}
		catch (Exception ex) {
			log.error("Exception in runtime servlet", ex);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
}
