package com.oracle.determinations.web.util;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.antivirus.clamav.ClamAVScanner;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.authentication.AuthenticationCache;
import com.oracle.determinations.util.authentication.AuthenticationException;
import com.oracle.determinations.util.authentication.AuthenticationInfo;
import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeCertificates;
import com.oracle.determinations.util.configuration.RuntimeConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeIntegrationConfiguration;
import com.oracle.determinations.util.configuration.RuntimeKeyStores;
import com.oracle.determinations.util.configuration.RuntimeLoggingConfiguration;
import com.oracle.determinations.util.configuration.RuntimeProject;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.security.SSLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Talks to the hub through a CloudBackplaneHttpChannel; every request is a JSON object with an
 * "action". Failures are logged and turned into null, the existing configuration or an ERROR
 * result. Only generateBearerToken throws.
 */
public class CloudBackplaneClient implements RuntimeBackplaneClient {
	private static final Logger log = LogManager.getLogger(com.oracle.determinations.web.util.CloudBackplaneClient.class);

	public CloudBackplaneClient(final String hubUrl) {
		channel = new CloudBackplaneHttpChannel(hubUrl);
	}

	/**
	 * Creates a client that sends its hub requests through the given channel.
	 * @param channel The CloudBackplaneHttpChannel that performs the HTTP requests.
	 */
	CloudBackplaneClient(CloudBackplaneHttpChannel channel) {
		// Lets the channel be supplied instead of built from a hub URL.
		this.channel = channel;
	}

	/**
	 * Starts from the existing configuration, so only sections present in the response are
	 * replaced and absent keys keep their old values. Any exception thrown here discards the whole
	 * update: requestUpdatedConfiguration then returns the existing configuration.
	 */
	private RuntimeConfiguration buildUpdatedConfiguration(final RuntimeConfiguration configuration, final JSONObject config) {
		// Apply config *only* if there is a change...
		log.debug("Applying config");
		RuntimeConfiguration.RuntimeConfigurationBuilder builder = new RuntimeConfiguration.RuntimeConfigurationBuilder();

		if (configuration != null) {
			builder.withExisting(configuration);
		}

		if (config.has("etags")) {
			final JSONObject jsonEtags = config.getJSONObject("etags");
			// Only a response holding nothing but an empty etags object returns the same instance.
			// Any other key, even alongside empty etags, builds a new configuration.
			if (config.keySet().size() == 1 && jsonEtags.keySet().size() == 0) {
				return configuration; // Only an empty etags object: nothing has changed.
			}

			for (String key : jsonEtags.keySet()) {
				builder.withEtag(key, jsonEtags.getString(key));
			}
		}

		if (config.has("configprops")) {
			log.info("Updating configurationProperties");
			builder.withConfigurationProperties(RuntimeConfigurationProperties.fromJSONObject(config.getJSONObject("configprops")));
		}

		if (config.has("deployments")) {
			log.info("Updating deployments");
			builder.withDeployments(RuntimeDeployments.fromJSONArray(config.getJSONArray("deployments")));
		}

		if (config.has("projects")) {
			log.info("Updating projects");
			builder.withProjects(RuntimeProject.fromJSONArray(config.getJSONArray("projects")));
		}

		if (config.has("dataservices")) {
			log.info("Updating dataservices");
			builder.withDataservices(RuntimeDataServices.fromJSONArray(config.getJSONArray("dataservices")));
		}

		if (config.has("acsconfig")) {
			log.info("Updating acs config");
			RuntimeACSConfiguration acsconfig;
			// An explicit JSON null clears the ACS config, while an absent key keeps the existing
			// one.
			if (!config.isNull("acsconfig")) {
				acsconfig = RuntimeACSConfiguration.fromJSONObject(config.getJSONObject("acsconfig"));
			} else {
				acsconfig = null;
			}
			builder.withAcsConfig(acsconfig);
		}

		if (config.has("keystores")) {
			log.info("Updating keystores");
			Map<String, KeyStore.Builder> keystores = RuntimeKeyStores.fromJSONArray(config.getJSONArray("keystores")).getKeyStoreBuilders();
			builder.withPvtKeyStores(keystores);
		}

		if (config.has("users")) {
			// A "users" object without "lastUpdated" throws, which discards the whole update.
			builder.withLastUpdatedUsers(config.getJSONObject("users").getLong("lastUpdated"));
		}

		// Under Kubernetes the hub's log level is ignored.
		if (!FeatureFlags.KUBERNETES) {
			if (config.has("logconfig")) {
				log.info("Updating logging config");
				final RuntimeLoggingConfiguration logconfig = RuntimeLoggingConfiguration.fromJSONObject(config.getJSONObject("logconfig"));
				// Unknown level names fall back to WARN. The comparison tells a real WARN from the
				// fallback so that only the fallback is logged as an error.
				final Level lvl = Level.toLevel(logconfig.level, Level.WARN);
				if (lvl == Level.WARN && !"WARN".equalsIgnoreCase(logconfig.level)) {
					log.error("unknown log level \'" + logconfig.level + '\'');
				}
				log.info("setting root logger to " + logconfig.level.toUpperCase());

				builder.withLogLevel(lvl);
			}
		}

		if (config.has("certificates")) {
			log.info("Updating certificates");
			final RuntimeCertificates newCertificates = RuntimeCertificates.fromJSONArray(config.getJSONArray("certificates"));
			// A trust store failure is only logged; the other sections still apply and no new
			// trust store is set on the builder.
			try {
				builder.withTrustStore(SSLUtils.createTrustStore(newCertificates.getCertificates()));
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
				log.error("Error updating TrustStoreCache for tenant", e);
			}
		}

		if (config.has("antivirus")) {
			// clamd_location may be absent, in which case null is passed to the scanner.
			final VirusScanner virusScanner = new ClamAVScanner(config.getJSONObject("antivirus").optString("clamd_location", null));
			builder.withVirusScanner(virusScanner);
		}

		return builder.build();
	}

	/**
	 * Obtains the latest configuration from the hub
	 *
	 * @param existingConfiguration The existing configuration
	 * @param refresh Whether to refresh the configuration
	 * @param connectTimeoutMs Connection timeout in millis
	 * @param readTimeoutMs Read timeout in millis
	 * @return Updated configuration
	 */
	@Override
	public RuntimeConfiguration requestUpdatedConfiguration(RuntimeConfiguration existingConfiguration,
															boolean refresh,
															int connectTimeoutMs,
															int readTimeoutMs) {
		final JSONObject hubRequest = new JSONObject();
		hubRequest.put("action", "config");
		hubRequest.put("refresh", refresh);
		// Sending the current etags is what allows a reply of only an empty etags object when
		// nothing has changed.
		if (existingConfiguration != null) {
			hubRequest.put("etags", new JSONObject(existingConfiguration.etags));
		}
		try {
			HttpResponse response = channel.performBackplaneRequest(hubRequest, connectTimeoutMs, readTimeoutMs);
			int responseCode = response.getResponseCode();

			// Keeps the existing configuration, which is null if there was none yet.
			if (responseCode != 200) {
				log.error("ServiceCloudRuntimeConfigurationProvider init status code=" + responseCode);
				// TODO is it useful to retry hub connection here?
				// we could try it a few times or to set an alarm on X tries and wakeup after some time (query hub about config then).
				return existingConfiguration;
			}

			try (final InputStream is = response.getInputStream()) {
				final JSONObject obj = new JSONObject(is);
				return buildUpdatedConfiguration(existingConfiguration, obj);
			}
		}
		catch (Exception ex) {
			// TODO is it useful to retry hub connection here?
			// we could try it a few times or to set an alarm on X tries and wakeup after some time (query hub about config then).
			log.warn("ServiceCloudRuntimeConfigurationProvider url {}. Fetch failed", channel.hubUrl, ex);
		}
		return existingConfiguration; // TODO: make sure we don't use empty (first) or missing projects config
	}

	public InputStream loadPolicyModel(String identifier) {
		log.info("Loading rulebase " + identifier);
		try {
			JSONObject request = new JSONObject();
			request.put("action", "rulebase");
			request.put("identifier", identifier);
			HttpResponse response = channel.performBackplaneRequest(request,
																	RUNTIME_CONFIG_CONNECT_TIMEOUT,
																	RUNTIME_CONFIG_READ_TIMEOUT);
			int responseCode = response.getResponseCode();
			if (200 != responseCode) {
				log.error ("Unable to retrieve rulebase "+identifier+" (status "+responseCode+")");
				return null;
			}
			log.info("Rulebase loaded");
			// The caller owns the returned stream and must close it. Null means a non-200 status
			// or any failure.
			return response.getInputStream();
		} catch (Exception ex) {
			log.error("Unable to retrieve rulebase", ex);
			return null;
		}
	}

	public String getProjectVersionIdentifier(String identifier, String version){
		log.info("Loading project version details "+identifier);
		try {
			JSONObject request = new JSONObject();
			request.put("action", "projectVersion");
			request.put("projectIdentifier", identifier);
			request.put("projectVersion", version);
			HttpResponse response = channel.performBackplaneRequest(request,
																	RUNTIME_CONFIG_CONNECT_TIMEOUT,
																	RUNTIME_CONFIG_READ_TIMEOUT);
			if (200 != response.getResponseCode()) {
				log.error ("Unable to retrieve project version details "+identifier+" (status "+response.getResponseCode()+")");
				return null;
			}
			try (InputStream is = response.getInputStream()) {
				JSONObject obj = new JSONObject(is);
				// A missing "identifier" key throws and ends up as a null return.
				return obj.getString("identifier");
			}

		} catch (Exception ex) {
			log.error("Unable to retrieve project version details", ex);
			return null;
		}
	}

	public RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier) {
		try {
			JSONObject request = new JSONObject();
			request.put("action", "integration");
			request.put("identifier", identifier);
			HttpResponse response = channel.performBackplaneRequest(request,
																	RUNTIME_CONFIG_CONNECT_TIMEOUT,
																	RUNTIME_CONFIG_READ_TIMEOUT);
			if (200 != response.getResponseCode()) {
				log.error ("Unable to retrieve integration details for "+identifier+" (status "+response.getResponseCode()+")");
				return null;
			}
			try (final InputStream is = response.getInputStream()) {
				JSONObject jsonStorage = new JSONObject(is);
				return RuntimeIntegrationConfiguration.fromJSON(jsonStorage);
			}
		} catch (Exception ex) {
			log.error("Unable to retrieve rulebase", ex);
			return null;
		}
	}

	/**
	 * Failures and non-200 replies are only logged; nothing is reported to the caller.
	 */
	public void sendEvents(final JSONArray items) {
		try {
			final JSONObject body = new JSONObject().put("action", "events").put("items", items);
			final HttpResponse response = channel.performBackplaneRequest(body,
																		  RUNTIME_CONFIG_CONNECT_TIMEOUT,
																		  RUNTIME_CONFIG_READ_TIMEOUT);
			int code = response.getResponseCode();
			if (code != 200) {
				log.warn("Unexpected response " + code);
			}
		} catch (final Exception ex) {
			log.error("Error sending events", ex);
		}
	}

	/**
	 * Method to authenticate a JWT cookie with the hub. Cookie authentication is used when HUB SSO is on
	 * @param cookieValue The cookie value to be authenticated.
	 * @param deploymentIdentifier The deployment identifier of the deployment to be authenticated against.
	 * @param service The service triggering the authentication
	 * @return The Authentication result
	 */
	public AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier, DeploymentService service) {
		// The key holds the raw cookie plus the deployment identifier, so one cookie is validated
		// and cached separately per deployment. A null identifier gives a key with no suffix.
		String cacheKey = "cookie:" + cookieValue +(deploymentIdentifier != null ? ":" + deploymentIdentifier : "");
		AuthenticationInfo cookieInfo = tokenCache.get(cacheKey);
		// A live cached entry returns OK without contacting the hub; missing or expired entries
		// are revalidated.
		if (cookieInfo == null || cookieInfo.isExpired()) {
			try {
				JSONObject request = new JSONObject()
					.put("action", "cookieAuth")
					.put("cookie", cookieValue)
					.put("deploymentService",(service != null ? service.toString() : null))
					.put("identifier", deploymentIdentifier);
				HttpResponse response = channel.performBackplaneRequest(request,
																		RUNTIME_CONFIG_CONNECT_TIMEOUT,
																		RUNTIME_CONFIG_READ_TIMEOUT);
				AuthenticationStatus authStatus = AuthenticationStatus.fromCode(response.getResponseCode());
				String identity = null;
				if (authStatus == AuthenticationStatus.OK){
					String content = StreamUtils.toUTF8String(response.getInputStream());
					JSONObject result = new JSONObject(content);
					identity = result.getString("id");
					long expiryTime = result.getLong("expires");
					tokenCache.put(cacheKey, new AuthenticationInfo(identity, expiryTime));
				} else {
					// Remove from cache in case of failure
					tokenCache.remove(cacheKey);
				}
				return new AuthenticationResult(authStatus, identity);
			} catch (Exception ex){
				log.error("Error validating cookie", ex);
				// An exception leaves the cache untouched and returns ERROR with no identity.
				return new AuthenticationResult(AuthenticationStatus.ERROR);
			}
		} else {
			return new AuthenticationResult(AuthenticationStatus.OK, cookieInfo.getIdentity());
		}
	}

	/**
	 * Method to authenticate Basic credentials
	 * @param username name of the user
	 * @param password The password of the user
	 * @param deploymentIdentifier The deployment identifier that will be authenticated against if not null
	 * @param service The service triggering the authentication
	 * @return Authentication result
	 */
	public AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier, DeploymentService service){
		try {
			String cacheKey = "basic:"+ username +(deploymentIdentifier != null ? ":" + deploymentIdentifier : "");
			AuthenticationInfo userInfo = tokenCache.get(cacheKey);
			// The key holds only the username, so a hit also requires the supplied password to
			// match the stored encoded one. Any other password goes to the hub.
			if (userInfo != null && !userInfo.isExpired() &&  EncoderFactory.getStandardEncoder().compare(userInfo.getPassword(), password)) {
				return new AuthenticationResult(AuthenticationStatus.OK, userInfo.getIdentity());
			}
			JSONObject request = new JSONObject()
				.put("action", "dsbasic")
				.put("user", username)
				.put("password", password)
				.put("deploymentService", (service != null ? service.toString(): null))
				.put("identifier", deploymentIdentifier);
			HttpResponse response = channel.performBackplaneRequest(request,
																	RUNTIME_CONFIG_CONNECT_TIMEOUT,
																	RUNTIME_CONFIG_READ_TIMEOUT);
			AuthenticationStatus authStatus = AuthenticationStatus.fromCode(response.getResponseCode());
			String identity = null;
			if (authStatus == AuthenticationStatus.OK){
				String content = StreamUtils.toUTF8String(response.getInputStream());
				JSONObject result = new JSONObject(content);
				identity = result.getString("id");
				long expiryTime = result.getLong("expires");
				// The password is stored in encoded form for the comparison above.
				tokenCache.put(cacheKey,  new AuthenticationInfo(identity, EncoderFactory.getStandardEncoder().encodeToString(password), expiryTime));
			} else {
				// Remove from cache in case of failure
				tokenCache.remove(cacheKey);
			}
			return new AuthenticationResult(authStatus, identity);
		} catch (Exception ex){
			log.error("Exception while validate basic auth", ex);
			return new AuthenticationResult(AuthenticationStatus.ERROR);
		}
	}

	/**
	 * This method is called to validate the bearer token that is provided.
	 * @param securityToken The JWT token provided in the authentication header
	 * @param deploymentIdentifier	The identifier of the deployment being validated
	 * @param service The deployment service enum
	 * @return AuthenticationResult object with success  or failure.
	 */
	public AuthenticationResult authenticateBearerToken(String securityToken, String deploymentIdentifier, DeploymentService service){
		try {
			String cacheKey = "bearer:"+ securityToken + (deploymentIdentifier != null ? ":" + deploymentIdentifier : "");
			AuthenticationInfo tokenInfo = tokenCache.get(cacheKey);
			if (tokenInfo == null || tokenInfo.isExpired()) {
				JSONObject authJson = new JSONObject()
					.put("action", "bearerAuth")
					.put("token", securityToken)
					.put("deploymentService", (service != null ? service.toString() : null))
					.put("identifier", deploymentIdentifier);
				HttpResponse response = channel.performBackplaneRequest(authJson,
																		RUNTIME_CONFIG_CONNECT_TIMEOUT,
																		RUNTIME_CONFIG_READ_TIMEOUT);
				AuthenticationStatus authStatus = AuthenticationStatus.fromCode(response.getResponseCode());
				String identity = null;
				if (authStatus == AuthenticationStatus.OK){
					String content = StreamUtils.toUTF8String(response.getInputStream());
					JSONObject result = new JSONObject(content);
					identity = result.getString("id");
					long expiryTime = result.getLong("expires");
					tokenCache.put(cacheKey, new AuthenticationInfo(identity, expiryTime));
				} else {
					// Remove from cache in case of failure
					tokenCache.remove(cacheKey);
				}
				return new AuthenticationResult(authStatus, identity);
			} else {
				return new AuthenticationResult(AuthenticationStatus.OK, tokenInfo.getIdentity());
			}
		} catch (Exception ex){
			log.error("Error validating bearer token", ex);
			return new AuthenticationResult(AuthenticationStatus.ERROR);
		}
	}

	/**
	 * Method that is called to authenticate JWT token with clientId and clientSecret
	 * @param clientId The ClientId associated with an integration.
	 * @param clientSecret The clientSecret key corresponding to the clientId
	 * @param service the service being authenticated
	 * @return The Token if credentials is valid else should throw an AuthenticationException
	 */
	public String generateBearerToken(String clientId, String clientSecret, DeploymentService service){
		// A null service fails in toString and surfaces as an AuthenticationException like any
		// other error.
		try {
			final JSONObject requestJSON = new JSONObject()
				.put("action","generateBearerToken")
				.put("clientId", clientId)
				.put("clientSecret", clientSecret)
				.put("deploymentService", service.toString());

			final HttpResponse response = channel.performBackplaneRequest(requestJSON,
																		  RUNTIME_CONFIG_CONNECT_TIMEOUT,
																		  RUNTIME_CONFIG_READ_TIMEOUT);
			// Every non-200 status counts as a failed login; the catch below rethrows it
			// unwrapped.
			if (response.getResponseCode() != 200){
				throw new AuthenticationException("Login Failed.");
			}
			String content = StreamUtils.toUTF8String(response.getInputStream());
			JSONObject result = new JSONObject(content);
			return result.getString("token");
		} catch (AuthenticationException ex){
			throw ex;
		} catch (Exception ex){
			log.error("Generating token", ex);
			throw new AuthenticationException("Error generating token", ex);
		}
	}

	@Override
	public void clearAuthenticationCache() {
		tokenCache.clear();
	}

	/**
	 * One cache shared by cookie, basic and bearer checks, separated only by the key prefix.
	 * clearAuthenticationCache empties all of them.
	 */
	final AuthenticationCache tokenCache = new AuthenticationCache();
	private final CloudBackplaneHttpChannel channel;

	/**
	 * 30 s to connect and 240 s to read. These apply to every call except configuration requests,
	 * which take the caller's timeouts.
	 */
	private static final int RUNTIME_CONFIG_CONNECT_TIMEOUT = 30000; // How long to allow for connecting to the hub in MSEC
	private static final int RUNTIME_CONFIG_READ_TIMEOUT = 240000; // How long to allow for reading from the hub in MSEC

}
