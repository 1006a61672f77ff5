package com.oracle.determinations.util.configuration;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.util.authentication.CloudRuntimeSecurityProvider;
import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the current runtime configuration and its related parts.
 */
public interface RuntimeConfigurationProvider {

	// Configuration keys
	public final static String
		CONFIG_PROPS_KEY = RuntimeBackplaneClient.CONFIG_PROPS_KEY,
		ACSCONFIG_KEY = RuntimeBackplaneClient.ACSCONFIG_KEY,
		LOGCONFIG_KEY = RuntimeBackplaneClient.LOGCONFIG_KEY,
		DEPLOYMENTS_KEY = RuntimeBackplaneClient.DEPLOYMENTS_KEY,
		DATASERVICES_KEY = RuntimeBackplaneClient.DATASERVICES_KEY,
		KEYSTORES_KEY = RuntimeBackplaneClient.KEYSTORES_KEY,
		CERTIFICATES_KEY = RuntimeBackplaneClient.CERTIFICATES_KEY,
		USERS_KEY = RuntimeBackplaneClient.USERS_KEY;

	public RuntimeConfigurationProperties getRuntimeConfiguration();

	public RuntimeACSConfiguration getACSConfiguration();

	public RuntimeDeployments getDeployments();

	public RuntimeDataServices getDataServices();

	/**
	 * The virus scanner of this runtime, or null when none is configured.
	 */
	public default VirusScanner getVirusScanner() {
		return null;
	}

	public default List<RuntimeProject> getProjects() {
		return new ArrayList<>();
	}

	public void refresh();

	/**
	 * The link to the hub that serves this configuration, or null for a provider that has none.
	 * The defaults below hand on to it.
	 */
	public default RuntimeBackplaneClient getBackplaneClient() {
		return null;
	}

	/**
	 * The integration configuration of the data service with the given identifier, or null.
	 */
	public default RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier) {
		RuntimeBackplaneClient client = getBackplaneClient();
		return client == null ? null : client.getIntegrationConfiguration(identifier);
	}

	/**
	 * Checks credentials through the backplane client.
	 */
	public default RuntimeSecurityProvider getSecurityProvider() {
		return new CloudRuntimeSecurityProvider(this);
	}

	/**
	 * Opens the policy model of a deployment identifier (see
	 * {@link RuntimeActiveDeployment#getIdentifier()}); the caller closes the stream. Null when the
	 * model cannot be had.
	 */
	public default InputStream loadPolicyModel(String identifier) {
		RuntimeBackplaneClient client = getBackplaneClient();
		return client == null ? null : client.loadPolicyModel(identifier);
	}

	/**
	 * Opens the policy model of the active deployment with the given name and version, or returns
	 * null when there is none.
	 */
	public default InputStream loadRulebase(String rulebaseName, long rulebaseVersion) {
		RuntimeDeployments deployments = getDeployments();

		if (deployments != null) {
			for (RuntimeActiveDeployment deployment : deployments.getActivations()) {
				if (deployment.getName().equals(rulebaseName) && deployment.getVersion() == rulebaseVersion) {
					return loadPolicyModel(deployment.getIdentifier());
				}
			}
		}

		return null;
	}

	/**
	 * Sends a runtime authorisation request to the hub. Providers without a hub have none.
	 */
	public default HttpResponse requestRuntimeAuth(JSONObject request) {
		throw new UnsupportedOperationException("This runtime configuration provider has no hub to ask");
	}

	/**
	 * Listeners are keyed by event name; removal takes the same name and Runnable that were added.
	 */
	void addListener(String eventName, Runnable listener);
	void removeListener(String eventName, Runnable listener);

}
