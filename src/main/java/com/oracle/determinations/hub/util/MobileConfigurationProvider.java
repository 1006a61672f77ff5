/*
 * Supplies runtime configuration for a mobile runtime from a RuntimeConfigurationService, and
 * loads policy models through a RulebaseDAO. getRuntimeConfiguration, getDeployments,
 * getDataServices and refresh each call updateConfig first. updateConfig fetches configuration
 * while passing the etags seen so far, replaces each cached section only when the response
 * includes it, and merges any returned etags. Operations the mobile runtime does not support throw
 * UnsupportedOperationException.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.web.RuntimeAuthenticatorServlet;
import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeIntegrationConfiguration;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MobileConfigurationProvider implements RuntimeConfigurationProvider {
	
	private static final Logger log = LogManager.getLogger(MobileConfigurationProvider.class);
	
	private final RuntimeConfigurationService configService;
	private final RulebaseDAO rulebaseDAO;
	/**
	 * Maps section key to etag and is sent with each request. It starts empty and grows as
	 * responses return tags; entries are never removed.
	 */
	private final HashMap<String, String> etags = new HashMap<>();
	/**
	 * Cached sections stay null until a response first includes the matching key, then are kept
	 * until a later response replaces them.
	 */
	private RuntimeConfigurationProperties configurationProperties;
	private RuntimeDeployments deployments;
	private RuntimeDataServices dataServices;
	
	public MobileConfigurationProvider(final RuntimeConfigurationService service, final RulebaseDAO rulebaseDAO) {
		configService = service;
		this.rulebaseDAO = rulebaseDAO;
	}
	
	private void updateConfig() {
		// The current etags are sent as a JSON object, so the first call sends an empty object.
		final JSONObject config = configService.getConfigV1(Version.COMPATIBLE_VERSION, new JSONObject(etags), false, 1);
        
        // A missing key leaves the cached value as is, so a response that omits a section keeps
        // the previous one.
        if(config.has("configprops")) {
			log.info("Updating configurationProperties");
        	configurationProperties = RuntimeConfigurationProperties.fromJSONObject(
        		config.getJSONObject("configprops")
        	);
        }
        
        if(config.has("deployments")) {
        	log.info("Updating deployments");
            deployments = RuntimeDeployments.fromJSONArray(
            	config.getJSONArray("deployments")
            );
        }
        
        if(config.has("dataservices")) {
			log.info("Updating dataServices");
        	dataServices = RuntimeDataServices.fromJSONArray(
        		config.getJSONArray("dataservices")
            );
        }
        
        // Returned tags overwrite existing entries with the same key, and keys that are not
        // returned keep their old tags.
        if(config.has("etags")) {
        	final JSONObject jsonTags = config.getJSONObject("etags");
        	
        	for(String key : jsonTags.keySet()) {
        		etags.put(key, jsonTags.getString(key));
        	}
        }
	}

	@Override
	public RuntimeConfigurationProperties getRuntimeConfiguration() {
		updateConfig();
		return configurationProperties;
	}

	public RuntimeACSConfiguration getACSConfiguration() {
		// Not needed for mobile runtime
		throw new UnsupportedOperationException();
	}

	public RuntimeDeployments getDeployments() {
		updateConfig();
		return deployments;
	}

	@Override
	public RuntimeDataServices getDataServices() {
		updateConfig();
		return dataServices;
	}
	
	/**
	 * Resolves the identifier to a deployment version id, then fetches that version only if it is
	 * activatable. Returns null when no version is found, and also, after logging, when any step
	 * throws. The whole model is held in memory as a byte stream.
	 */
	public InputStream loadPolicyModel(String identifier) {
		try {
			Integer deploymentVersionId = RuntimeAuthenticatorServlet.tryGetDeploymentVersionFromIdentifier(identifier);
			final RulebaseData rbData = rulebaseDAO.getRulebaseDeploymentVersionIfActivatable(deploymentVersionId);

			if(rbData == null) {
				return null;
			}

			return new ByteArrayInputStream(rbData.getData());
		}
		catch (Exception ex)
		{
			log.error("Unable to retrieve rulebase", ex);
			return null;
		}
	}

	public HttpResponse requestRuntimeAuth(JSONObject request) {
		// Not needed for the mobile runtime
		throw new UnsupportedOperationException();
	}

	public void addListener(String configKey, Runnable listener) {
		// Not supported for mobile
		throw new UnsupportedOperationException();
	}

	public void removeListener(String configKey, Runnable listener) {
		// Not supported for mobile
		throw new UnsupportedOperationException();
	}

	public void refresh() {
		updateConfig();
	}

	public RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier) {
		//no integration configuration for mobile runtime
		return null;
	}

	public RuntimeSecurityProvider getSecurityProvider() {
		throw new UnsupportedOperationException();
	}
}
