/*
 * Holds one snapshot of runtime configuration in final fields: properties, deployments, projects,
 * data services, ACS settings, the virus scanner, a map of etags and a users-updated timestamp.
 * Snapshots are made only through the nested builder, which can start from an existing snapshot
 * and replace parts of it. Trust store, private key stores and log level are not kept in the
 * snapshot. Instead, build() pushes each one that was set into its tenant singleton or into the
 * log4j root level as a side effect.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class RuntimeConfiguration
{
    public final RuntimeConfigurationProperties configurationProperties;
    public final RuntimeDeployments deployments;
    public final RuntimeDataServices dataservices;
    public final List<RuntimeProject> projects;
    public final RuntimeACSConfiguration acsconfig;
    /**
     * Same map object the builder held, so it is shared with any snapshot it was copied from by
     * withExisting.
     */
    public final Map<String, String> etags;
    public final long lastUpdatedUsers;
    public final VirusScanner virusScanner;

    private RuntimeConfiguration(RuntimeConfigurationProperties configurationProperties, RuntimeDeployments deployments, List<RuntimeProject> projects, RuntimeDataServices dataservices, RuntimeACSConfiguration acsconfig, VirusScanner virusScanner, Map<String, String> etags, long lastUpdatedUsers) {
        this.configurationProperties = configurationProperties;
        this.deployments = deployments;
        this.projects = projects;
        this.dataservices = dataservices;
        this.acsconfig = acsconfig;
        this.virusScanner = virusScanner;
        this.etags = etags;
        this.lastUpdatedUsers = lastUpdatedUsers;
    }

    public static class RuntimeConfigurationBuilder
    {
        private RuntimeConfigurationProperties configurationProperties;
        private RuntimeDeployments deployments;
        private List<RuntimeProject> projects;
        private RuntimeDataServices dataservices;
        private RuntimeACSConfiguration acsconfig;
        private VirusScanner virusScanner;
        /**
         * Starts as an empty map so withEtag works without withExisting. After withExisting it is
         * the existing snapshot's own map, and withEtag writes into that map too.
         */
        private Map<String, String> etags = new HashMap<>(0);
        private long lastUpdatedUsers = 0;

        // Singleton type settings
        private KeyStore trustStore = null;
        /**
         * Null here or in logLevel means build leaves the current singleton or log level
         * untouched.
         */
        private Map<String, KeyStore.Builder> pvtKeyStores = null;
        private Level logLevel = null;

        /**
         * Copies every data field except virusScanner, which stays as previously set on this
         * builder or null. A null configuration throws NullPointerException. The trust store, key
         * stores and log level are not copied because the snapshot does not hold them.
         */
        public RuntimeConfigurationBuilder withExisting(RuntimeConfiguration configuration)
        {
            Objects.requireNonNull(configuration);
            this.configurationProperties = configuration.configurationProperties;
            this.deployments = configuration.deployments;
            this.projects = configuration.projects;
            this.dataservices = configuration.dataservices;
            this.acsconfig = configuration.acsconfig;
            this.etags = configuration.etags;
            this.lastUpdatedUsers = configuration.lastUpdatedUsers;
            return this;
        }

        public RuntimeConfigurationBuilder withConfigurationProperties(RuntimeConfigurationProperties configurationProperties) {
            this.configurationProperties = configurationProperties;
            return this;
        }

        public RuntimeConfigurationBuilder withDeployments(RuntimeDeployments deployments) {
            this.deployments = deployments;
            return this;
        }

        public RuntimeConfigurationBuilder withProjects(List<RuntimeProject> projects) {
            this.projects = projects;
            return this;
        }

        public RuntimeConfigurationBuilder withDataservices(RuntimeDataServices dataservices) {
            this.dataservices = dataservices;
            return this;
        }

        public RuntimeConfigurationBuilder withAcsConfig(RuntimeACSConfiguration acsconfig) {
            this.acsconfig = acsconfig;
            return this;
        }

        public RuntimeConfigurationBuilder withVirusScanner(VirusScanner virusScanner) {
            this.virusScanner = virusScanner;
            return this;
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public RuntimeConfigurationBuilder withEtag(String key, String value) {
            etags.put(key, value);
            return this;
        }
        
        public RuntimeConfigurationBuilder withTrustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public RuntimeConfigurationBuilder withPvtKeyStores(Map<String, KeyStore.Builder> pvtKeyStores) {
            this.pvtKeyStores = pvtKeyStores;
            return this;
        }

        public RuntimeConfigurationBuilder withLastUpdatedUsers(long lastUpdatedUsers) {
            this.lastUpdatedUsers = lastUpdatedUsers;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained and must be called as
         * its own statement.
         */
        public void withLogLevel(Level logLevel)
        {
            this.logLevel = logLevel;
        }

        /**
         * Applies the singleton settings before creating the snapshot, each only when non-null;
         * calling build again reapplies them.
         */
        public RuntimeConfiguration build() {
            // Manage singleton setting updates
            if (trustStore != null)
                TenantSingletons.getTenantSingleton(TrustStoreCache.class).setTrustStore(trustStore);
            if (pvtKeyStores != null)
                TenantSingletons.getTenantSingleton(PrivateKeyStoreCache.class).setEntries(pvtKeyStores);
            // Sets the log4j root logger level rather than a tenant singleton.
            if (logLevel != null)
                Configurator.setRootLevel(logLevel);

            return new RuntimeConfiguration(configurationProperties, deployments, projects, dataservices, acsconfig, virusScanner, etags, lastUpdatedUsers);
        }
    }
}
