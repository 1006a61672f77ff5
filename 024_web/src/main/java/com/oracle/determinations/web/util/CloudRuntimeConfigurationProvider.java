/*
 * Holds the runtime's current configuration. It merges each JSON update from the hub poller into a
 * new RuntimeConfiguration, publishes it, then runs the listeners registered for the top-level
 * keys that arrived. Getters read the latest published object without locking, because the field
 * is volatile and replaced whole on each update. Through the inherited doRuntimeAuth it also
 * fetches a rulebase stream or integration details. It owns the security provider, whose
 * authentication cache is cleared whenever the users timestamp moves forward.
 */
package com.oracle.determinations.web.util;

import com.oracle.determinations.util.authentication.CloudRuntimeSecurityProvider;
import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeCertificates;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeIntegrationConfiguration;
import com.oracle.determinations.util.configuration.RuntimeKeyStores;
import com.oracle.determinations.util.configuration.RuntimeLoggingConfiguration;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.security.SSLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudRuntimeConfigurationProvider extends HubConfigurationServicePoller implements RuntimeConfigurationProvider
{
    private static final Logger log;
    /**
     * Monitor held while the configuration is swapped and the users timestamp is compared.
     */
    private Object lock;
    /**
     * Replaced whole by apply; volatile, so the getters on other threads see the latest object.
     */
    volatile RuntimeConfiguration configuration;
    RuntimeSecurityProvider securityProvider;
    /**
     * Listeners keyed by top-level config key; guarded by synchronizing on the map itself.
     */
    private HashMap<String, ArrayList<Runnable>> listeners;
    
    /**
     * Starts from an empty built configuration so the getters work before the first poll. The
     * security provider receives this instance while it is still being constructed.
     */
    public CloudRuntimeConfigurationProvider()
    {
        this.lock = new Object();
        this.configuration = new RuntimeConfiguration.RuntimeConfigurationBuilder().build();
        this.securityProvider = null;
        this.listeners = new HashMap<>();
        this.securityProvider = new CloudRuntimeSecurityProvider(this);
    }
    
    /**
     * Same starting state, but the caller supplies the security provider instead of a new
     * CloudRuntimeSecurityProvider being created.
     */
    CloudRuntimeConfigurationProvider(final RuntimeSecurityProvider testSecurityProvider)
    {
        this.lock = new Object();
        this.configuration = new RuntimeConfiguration.RuntimeConfigurationBuilder().build();
        this.securityProvider = null;
        this.listeners = new HashMap<>();
        this.securityProvider = testSecurityProvider;
    }
    
    /**
     * Merges one hub reply into a builder seeded with the current configuration. Each known
     * top-level key that is present replaces that part, and absent keys leave it as before. The
     * order is build, swap under the lock, then notify, so listeners already see the new
     * configuration when they run.
     */
    @Override
    protected void apply(final JSONObject config) {
        CloudRuntimeConfigurationProvider.log.debug("Applying config");
        final RuntimeConfiguration.RuntimeConfigurationBuilder builder = new RuntimeConfiguration.RuntimeConfigurationBuilder();
        if (this.configuration != null) {
            builder.withExisting(this.configuration);
        }
        if (config.has("etags")) {
            final JSONObject jsonEtags = config.getJSONObject("etags");
            // Only an empty etag set came back: nothing to update
            if (config.keySet().size() == 1 && jsonEtags.keySet().size() == 0) {
                return;
            }
            // Each received etag is passed to the builder by key, so the next poll reports it back
            // to the hub.
            for (final String key : jsonEtags.keySet()) {
                builder.withEtag(key, jsonEtags.getString(key));
            }
        }
        if (config.has("configprops")) {
            CloudRuntimeConfigurationProvider.log.info("Updating configurationProperties");
            builder.withConfigurationProperties(RuntimeConfigurationProperties.fromJSONObject(config.getJSONObject("configprops")));
        }
        if (config.has("deployments")) {
            CloudRuntimeConfigurationProvider.log.info("Updating deployments");
            builder.withDeployments(RuntimeDeployments.fromJSONArray(config.getJSONArray("deployments")));
        }
        if (config.has("dataservices")) {
            CloudRuntimeConfigurationProvider.log.info("Updating dataservices");
            builder.withDataservices(RuntimeDataServices.fromJSONArray(config.getJSONArray("dataservices")));
        }
        if (config.has("acsconfig")) {
            CloudRuntimeConfigurationProvider.log.info("Updating acs config");
            // A JSON null for acsconfig clears that part to null, whereas a missing key keeps the
            // old value.
            final RuntimeACSConfiguration acsconfig = config.isNull("acsconfig") ? null : RuntimeACSConfiguration.fromJSONObject(config.getJSONObject("acsconfig"));
            builder.withAcsConfig(acsconfig);
        }
        if (config.has("keystores")) {
            CloudRuntimeConfigurationProvider.log.info("Updating keystores");
            final Map<String, KeyStore.Builder> keystores = RuntimeKeyStores.fromJSONArray(config.getJSONArray("keystores")).getKeyStoreBuilders();
            builder.withPvtKeyStores(keystores);
        }
        if (config.has("users")) {
            // Only the users lastUpdated timestamp is kept; it decides the cache reset after the
            // swap.
            builder.withLastUpdatedUsers(config.getJSONObject("users").getLong("lastUpdated"));
        }
        // Log level updates are skipped entirely when FeatureFlags.KUBERNETES is set.
        if (!FeatureFlags.KUBERNETES && config.has("logconfig")) {
            CloudRuntimeConfigurationProvider.log.info("Updating logging config");
            final RuntimeLoggingConfiguration logconfig = RuntimeLoggingConfiguration.fromJSONObject(config.getJSONObject("logconfig"));
            // Level.toLevel returns WARN for names it does not know, so the check below tells a
            // real "warn" from a fallback. "verbose" gives WARN plus an error log; "debug" gives
            // DEBUG.
            final Level lvl = Level.toLevel(logconfig.level, Level.WARN);
            if (lvl == Level.WARN && !"WARN".equalsIgnoreCase(logconfig.level)) {
                CloudRuntimeConfigurationProvider.log.error("unknown log level '" + logconfig.level + '\'');
            }
            CloudRuntimeConfigurationProvider.log.info("setting root logger to " + logconfig.level.toUpperCase());
            builder.withLogLevel(lvl);
        }
        if (config.has("certificates")) {
            CloudRuntimeConfigurationProvider.log.info("Updating certificates");
            final RuntimeCertificates newCertificates = RuntimeCertificates.fromJSONArray(config.getJSONArray("certificates"));
            try {
                builder.withTrustStore(SSLUtils.createTrustStore(newCertificates.getCertificates()));
            }
            catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                CloudRuntimeConfigurationProvider.log.error("Error updating TrustStoreCache for tenant", e);
            }
        }
        synchronized (this.lock) {
            // The old timestamp is read and the swap done in the same block, so the comparison
            // uses the configuration this build replaces. An old value of 100 and a new one of 150
            // clears the cache; equal or older values do not.
            final long lastUpdatedUsers = this.configuration.lastUpdatedUsers;
            this.configuration = builder.build();
            if (this.configuration.lastUpdatedUsers > lastUpdatedUsers) {
                CloudRuntimeConfigurationProvider.log.info("Resetting user cache");
                this.securityProvider.clearAuthenticationCache();
            }
        }
        // Notify listeners registered for any of the received keys
        synchronized (this.listeners) {
            // Listeners run on the polling thread while the listeners monitor is held. Keys with
            // no listeners are skipped, and each listener's exception is logged so the rest still
            // run.
            for (final String key : config.keySet()) {
                final ArrayList<Runnable> keyListeners = this.listeners.get(key);
                if (keyListeners != null) {
                    for (final Runnable r : keyListeners) {
                        try {
                            r.run();
                        }
                        catch (Exception ex) {
                            CloudRuntimeConfigurationProvider.log.error("Error in config listener", ex);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Like the other getters, it returns the part from the configuration current at the moment of
     * the call. A later apply swaps in a new object instead of changing this one.
     */
    public RuntimeConfigurationProperties getRuntimeConfiguration() {
        this.assertInitialized();
        return this.configuration.configurationProperties;
    }
    
    public RuntimeDeployments getDeployments() {
        this.assertInitialized();
        return this.configuration.deployments;
    }
    
    public RuntimeDataServices getDataServices() {
        this.assertInitialized();
        return this.configuration.dataservices;
    }
    
    @Override
    protected Map<String, String> getEtags() {
        this.assertInitialized();
        return this.configuration.etags;
    }
    
    public RuntimeACSConfiguration getACSConfiguration() {
        this.assertInitialized();
        return this.configuration.acsconfig;
    }
    
    /**
     * Runs a poll with refresh set on the calling thread; does nothing if the poller is not yet
     * bound to a hub.
     */
    public void refresh() {
        super.forceRefresh();
    }
    
    /**
     * Asks the hub for the rulebase with this identifier and returns the response body stream,
     * which this method does not close, so the caller must. A non-200 status or any exception
     * gives null instead of throwing.
     */
    public InputStream loadPolicyModel(final String identifier) {
        CloudRuntimeConfigurationProvider.log.info("Loading rulebase " + identifier);
        try {
            final JSONObject request = new JSONObject();
            request.put("action", "rulebase");
            request.put("identifier", identifier);
            final HttpResponse response = this.requestRuntimeAuth(request);
            if (200 != response.getResponseCode()) {
                CloudRuntimeConfigurationProvider.log.error("Unable to retrieve rulebase " + identifier + " (status " + response.getResponseCode() + ")");
                return null;
            }
            CloudRuntimeConfigurationProvider.log.info("Rulebase loaded");
            return response.getInputStream();
        }
        catch (Exception ex) {
            CloudRuntimeConfigurationProvider.log.error("Unable to retrieve rulebase", ex);
            return null;
        }
    }
    
    /**
     * Public entry to the inherited doRuntimeAuth, which adds iat and version fields to the given
     * request object.
     */
    public HttpResponse requestRuntimeAuth(final JSONObject request) {
        return this.doRuntimeAuth(request);
    }
    
    /**
     * Registers a runnable for one top-level key; adding the same runnable twice makes it run
     * twice per update.
     */
    public void addListener(final String configKey, final Runnable listener) {
        synchronized (this.listeners) {
            ArrayList<Runnable> keyListeners = this.listeners.get(configKey);
            if (keyListeners == null) {
                keyListeners = new ArrayList<Runnable>();
                this.listeners.put(configKey, keyListeners);
            }
            keyListeners.add(listener);
        }
    }
    
    /**
     * Removes one occurrence of the runnable. It throws RuntimeException if the key was never
     * registered or the runnable is not in its list. An emptied list stays in the map.
     */
    public void removeListener(final String configKey, final Runnable listener) {
        synchronized (this.listeners) {
            final ArrayList<Runnable> keyListeners = this.listeners.get(configKey);
            if (keyListeners == null) {
                throw new RuntimeException("Unknown listener");
            }
            if (!keyListeners.remove(listener)) {
                throw new RuntimeException("Unknown listener");
            }
        }
    }
    
    /**
     * Same request pattern as loadPolicyModel with action "integration", but the body is parsed
     * here and the stream closed. A non-200 status or any exception returns null.
     */
    public RuntimeIntegrationConfiguration getIntegrationConfiguration(final String identifier) {
        try {
            final JSONObject request = new JSONObject();
            request.put("action", "integration");
            request.put("identifier", identifier);
            final HttpResponse response = this.requestRuntimeAuth(request);
            if (200 != response.getResponseCode()) {
                CloudRuntimeConfigurationProvider.log.error("Unable to retrieve integration details for " + identifier + " (status " + response.getResponseCode() + ")");
                return null;
            }
            final InputStream is = response.getInputStream();
            Throwable t = null;
            try {
                return RuntimeIntegrationConfiguration.fromJSON(new JSONObject(is));
            }
            catch (Throwable t2) {
                t = t2;
                throw t2;
            }
            finally {
                // If parsing threw, a failure to close the stream is attached to that exception as
                // suppressed instead of replacing it.
                if (is != null) {
                    if (t != null) {
                        try {
                            is.close();
                        }
                        catch (Throwable t3) {
                            t.addSuppressed(t3);
                        }
                    }
                    else {
                        is.close();
                    }
                }
            }
        }
        catch (Exception ex) {
            CloudRuntimeConfigurationProvider.log.error("Unable to retrieve rulebase", ex);
            return null;
        }
    }
    
    public RuntimeSecurityProvider getSecurityProvider() {
        return this.securityProvider;
    }
    
    /**
     * Throws only when configuration is null; both constructors set it to a built empty
     * configuration.
     */
    private void assertInitialized() throws RuntimeException {
        if (this.configuration == null) {
            throw new RuntimeException("The provider has failed to get any configuration from a hub");
        }
    }
    
    static {
        log = LogManager.getLogger(CloudRuntimeConfigurationProvider.class);
    }
}
