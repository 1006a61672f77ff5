/*
 * Logs statistics for each batch session through a RuntimeDSStatsLogger once the session is
 * finalised: cases read, cases processed and duration. The single-argument constructor builds a
 * disabled prototype with no stats logger. getInstance creates an enabled instance for each batch
 * context, carrying the service version from the registration arguments.
 */
package com.oracle.determinations.cloud.ds.plugin;

import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.instrumentation.BatchContextSessionFinalisedEvent;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeDSBatchInstrumentationLoggerPlugin implements
		BatchContextInstrumentationPlugin {
	
	private static final Logger log = LogManager.getLogger(RuntimeDSBatchInstrumentationLoggerPlugin.class);

	private final String serviceVersion;
	/**
	 * Only the two-argument constructor sets this true, and it is also the only one that creates
	 * logger, so log never reaches a null logger.
	 */
	private final boolean enabled;
	private final RuntimeConfigurationProvider configurationProvider;
	private RuntimeDSStatsLogger logger;

	
	public RuntimeDSBatchInstrumentationLoggerPlugin(RuntimeConfigurationProvider configurationProvider) {
		this.configurationProvider = configurationProvider;
		this.serviceVersion = null;
		this.enabled = false;
	}
	
	public RuntimeDSBatchInstrumentationLoggerPlugin(String serviceVersion, RuntimeConfigurationProvider configurationProvider) {
		this.configurationProvider = configurationProvider;
		this.serviceVersion = serviceVersion;
		this.enabled = true;
		logger = new RuntimeDSStatsLogger();
	}

	@Override
	public BatchContextInstrumentationPlugin getInstance(
			BatchContextInstrumentationRegisterArgs args) {
		log.info("Initialising batch context plug-in");
		// The configuration provider is carried over unchanged to each new instance.
		return new RuntimeDSBatchInstrumentationLoggerPlugin(args.getServiceVersion(), configurationProvider);
	}

	public void log(Object sender, InstrumentationEvent evt) {
		if (enabled) {
			if (evt instanceof BatchContextSessionFinalisedEvent) {
				BatchContextSessionFinalisedEvent event = (BatchContextSessionFinalisedEvent) evt;
				BatchSession session = event.getBatchSession();
				try {
					// Failures from the stats logger, or a null batch session, are caught, logged
					// and not rethrown, so statistics problems never propagate out of log.
					logger.logCasesProcessed(serviceVersion, "Batch", event.getBatchContext().getInterviewRulebase(), session.getCasesRead(), session.getCasesProcessed(), session.getDurationMillis());
				} catch (Exception e) {
					log.error("Error trying to log InstrumentationEvent",e);
				}
			}
		}
	}

}
