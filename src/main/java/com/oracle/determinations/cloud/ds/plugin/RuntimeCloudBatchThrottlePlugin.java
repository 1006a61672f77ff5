/*
 * Checks batch requests that carry more than one case. The site must permit multi-case assessment,
 * and when configured, the tenant's concurrent batch limit must be respected. TenantThrottle
 * builds one ConcurrencyThrottle per tenant, held as a tenant singleton and shared by every batch
 * context of that tenant. Each batch context gets its own plugin instance, whose throttled flag
 * tracks whether it holds a permit. The permit is taken on the second prepared case and released
 * when the session is finalised.
 */
package com.oracle.determinations.cloud.ds.plugin;

import com.oracle.determinations.server.instrumentation.BatchContextCasePreparedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionFinalisedEvent;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.util.concurrency.ConcurrencyThrottle;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeCloudBatchThrottlePlugin implements
		BatchContextInstrumentationPlugin {
	
	private static final Logger LOGGER = LogManager.getLogger(RuntimeCloudBatchThrottlePlugin.class);
	/**
	 * True from a successful acquirePermit until the matching release, so one batch session holds
	 * at most one permit however many cases it prepares.
	 */
	private boolean throttled;
	private RuntimeConfigurationProvider provider;
	private ConcurrencyThrottle testThrottle;
	
	
	public RuntimeCloudBatchThrottlePlugin(RuntimeConfigurationProvider provider) {
		this.provider = provider;
	}
	
	/**
	 * Lets a caller supply the throttle directly instead of the tenant singleton.
	 */
	public RuntimeCloudBatchThrottlePlugin(RuntimeConfigurationProvider provider, ConcurrencyThrottle testThrottle) {
		this.provider = provider;
		this.testThrottle = testThrottle;
	}
	
	final ConcurrencyThrottle getThrottle() {
		if (testThrottle != null)
			return testThrottle;
		return TenantSingletons.getTenantSingleton(TenantThrottle.class).throttle;
	}

	public BatchContextInstrumentationPlugin getInstance(
			BatchContextInstrumentationRegisterArgs args) {
		// Each batch context gets a fresh instance, so the throttled flag is never shared between
		// concurrent sessions. Only the provider is shared.
		return new RuntimeCloudBatchThrottlePlugin(provider);
	}

	public void log(Object sender, InstrumentationEvent event) {
		if (event instanceof BatchContextCasePreparedEvent) {
			RuntimeConfigurationProperties dsconfig = provider.getRuntimeConfiguration();
			BatchContextCasePreparedEvent caseEvent = (BatchContextCasePreparedEvent) event;
			// A null session, or a first case with casesRead of 1, passes unchecked. From the
			// second case on (casesRead 2 and up), the site check and the throttle check apply.
			if (caseEvent.getBatchSession() != null && caseEvent.getBatchSession().getCasesRead() > 1) {
				if (!dsconfig.isAssessAPIEnabled()) {
					LOGGER.debug("Interrupting process as site is not configured to allow multiple cases");
					throw new RuntimeException("The current site configuration prevents processing more than one case in each request. Consult Intelligent Advisor licensing information for more details.");
				}
				if (dsconfig.isBatchConcurrencyLimitEnabled() && !throttled) {
					try {
						// acquirePermit may wait and can throw InterruptedException. A false
						// result means the queue is full: the request fails and throttled stays
						// false, so nothing is released later.
						if (!getThrottle().acquirePermit()) {
							// queue is full
							throw new RuntimeException("Too many Batch Assess API calls are already running.");
						}
						throttled = true;
					} catch (InterruptedException ex) {
						// unexpected
						LOGGER.error("Unexpected interruption while waiting for concurrency permit: " + ex.getMessage());
						throw new RuntimeException("Unexpected interruption while waiting for concurrency permit", ex);
					}
				}
			}
		} else if (event instanceof BatchContextSessionFinalisedEvent) {
			// let go of concurrency permit
			if (throttled) {
				getThrottle().releasePermit();
				throttled = false;
			}
		}

	}
	
	public static class TenantThrottle {
		public ConcurrencyThrottle throttle;
		
		RuntimeConfigurationProvider provider;

		/**
		 * Limits come from the tenant's own runtime configuration. The listener writes new
		 * processing and queued maxima into the existing throttle whenever configprops change, so
		 * no throttle is ever replaced.
		 */
		public TenantThrottle(Tenant t) {
			provider = OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(t.getName());
			RuntimeConfigurationProperties dsconfig = provider.getRuntimeConfiguration();
			
			int processMax = dsconfig.getConcurrentProcessingMax();
			int queuedMax = dsconfig.getConcurrentQueuedMax();
			throttle = new ConcurrencyThrottle(processMax, queuedMax);

			provider.addListener("configprops", new Runnable() {
				public void run() {
					RuntimeConfigurationProperties dsconfig = provider.getRuntimeConfiguration();
					throttle.setMaximumPermitsGranted(dsconfig.getConcurrentProcessingMax());
					throttle.setMaximumPermitsRequested(dsconfig.getConcurrentQueuedMax());
				}
			});

		}
	}

}
