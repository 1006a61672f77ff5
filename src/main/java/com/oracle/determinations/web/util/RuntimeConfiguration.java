/*
 * Gathers the runtime's configuration parts (properties, deployments, data services, ACS settings,
 * ETags and a users timestamp) into one object whose fields cannot be reassigned. Instances are
 * created only through the nested builder. The builder can be seeded from an existing
 * configuration and then have single parts replaced. Its build method also pushes the trust store,
 * private key stores and log level into tenant-wide caches and the logger before it returns the
 * new object.
 */
package com.oracle.determinations.web.util;

import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class RuntimeConfiguration {

	public final RuntimeConfigurationProperties  configurationProperties ;
	public final RuntimeDeployments              deployments             ;
	public final RuntimeDataServices             dataservices            ;
	public final RuntimeACSConfiguration         acsconfig               ;
	/**
	 * The map is whatever the builder held, not a copy, so its entries can still change even
	 * though the field is final.
	 */
	public final Map<String, String>             etags                   ;
	/**
	 * Stays 0 unless withLastUpdatedUsers was called or an existing configuration supplied a
	 * value.
	 */
	public final long                            lastUpdatedUsers        ;

	private RuntimeConfiguration(RuntimeConfigurationProperties  configurationProperties ,
			                     RuntimeDeployments              deployments,
			                     RuntimeDataServices             dataservices,
			                     RuntimeACSConfiguration         acsconfig           ,
			                     Map<String, String>             etags               ,
			                     long                            lastUpdatedUsers     ) {
		this.configurationProperties = configurationProperties ;
		this.deployments             = deployments             ;
		this.dataservices            = dataservices            ;
		this.acsconfig               = acsconfig               ;
		this.etags                   = etags                   ;
		this.lastUpdatedUsers        = lastUpdatedUsers        ;
	}
	
	public static class RuntimeConfigurationBuilder {

		private RuntimeConfigurationProperties   configurationProperties ;
		private RuntimeDeployments               deployments             ;
		private RuntimeDataServices              dataservices            ;
		private RuntimeACSConfiguration          acsconfig               ;
		/**
		 * Each builder starts with its own empty map, and withExisting may replace it.
		 */
		private Map<String, String>              etags                   = new HashMap<>(0) ;
		private long                             lastUpdatedUsers        =  0 ;
		
		/**
		 * These three settings are not stored in the built object and are applied only as side
		 * effects in build. A null value leaves the matching cache or logger level unchanged.
		 */
		private KeyStore                          trustStore              =  null ;
		private Map<String, KeyStore.Builder>     pvtKeyStores            =  null ;

		private Level                             logLevel                =  null ;
		
		/**
		 * Copies the six stored parts but not the trust store, key stores or log level. The etags
		 * map is taken by reference, so later withEtag calls also change the map seen through the
		 * existing configuration.
		 */
		public RuntimeConfigurationBuilder withExisting(RuntimeConfiguration configuration) {
			Objects.requireNonNull(configuration) ;
			this.configurationProperties = configuration.configurationProperties ;
			this.deployments             = configuration.deployments             ;
			this.dataservices            = configuration.dataservices            ;
			this.acsconfig               = configuration.acsconfig               ;
			this.etags                   = configuration.etags                   ;
			this.lastUpdatedUsers        = configuration.lastUpdatedUsers        ;
			return this ;
		}
		
		public RuntimeConfigurationBuilder withConfigurationProperties(RuntimeConfigurationProperties configurationProperties) {
			this.configurationProperties = configurationProperties ;
			return this ;
		}

		public RuntimeConfigurationBuilder withDeployments(RuntimeDeployments deployments) {
			this.deployments = deployments ;
			return this ;
		}

		public RuntimeConfigurationBuilder withDataservices(RuntimeDataServices dataservices) {
			this.dataservices = dataservices ;
			return this ;
		}

		public RuntimeConfigurationBuilder withAcsConfig(RuntimeACSConfiguration acsconfig) {
			this.acsconfig = acsconfig ;
			return this ;
		}

		/**
		 * A repeated key replaces the earlier value, following HashMap put.
		 */
		public RuntimeConfigurationBuilder withEtag(String key,
				                                    String string) {
			this.etags.put(key, string) ;
			return this ;
		}

		public RuntimeConfigurationBuilder withTrustStore( KeyStore trustStore ) {
			this.trustStore = trustStore ;
			return this ;
		}
		
		public RuntimeConfigurationBuilder withPvtKeyStores( Map<String, KeyStore.Builder> pvtKeyStores ) {
			this.pvtKeyStores = pvtKeyStores ;
			return this ;
		}

		/**
		 * Returns void, unlike the other setters, so it cannot sit in the middle of a call chain.
		 */
		public void withLastUpdatedUsers(long lastUpdatedUsers) {
			this.lastUpdatedUsers = lastUpdatedUsers ;
		}

		public void withLogLevel(Level logLevel) {
			this.logLevel = logLevel ;
		}
		
		/**
		 * The side effects run before the object is created and run again on every call. For
		 * example, building twice with the same trust store sets it in the tenant cache twice.
		 */
		public RuntimeConfiguration build() {
			if( trustStore != null )
				TenantSingletons.getTenantSingleton( TrustStoreCache.class ).setTrustStore(trustStore);
			if( pvtKeyStores != null )
				TenantSingletons.getTenantSingleton( PrivateKeyStoreCache.class ).setEntries(pvtKeyStores);
			// Sets the root logger level of the current Log4j logger context, not a level held by
			// this object.
			if( logLevel != null )
				Configurator.setRootLevel( logLevel );
			return new RuntimeConfiguration( configurationProperties,
					                         deployments            ,
					                         dataservices           ,
					                         acsconfig              ,
					                         etags                  ,
					                         lastUpdatedUsers        ) ;
		}
		
	}
	
}
