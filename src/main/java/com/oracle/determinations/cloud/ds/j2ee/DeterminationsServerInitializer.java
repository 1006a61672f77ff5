/*
 * Hooks servlet context startup and shutdown to install the determinations-server plugin set and
 * run the batch executor. On startup the inherited initialisation runs first. A plugin list is
 * then built from the inherited configProvider and registered with DSServletContext along with the
 * service-cloud flag, and the batch executor is started. Shutdown runs the inherited teardown,
 * then clears the plugins and stops the executor.
 */
package com.oracle.determinations.cloud.ds.j2ee;

import com.oracle.determinations.cloud.ds.plugin.RuntimeACSBatchContextInstrumentationPlugin;
import com.oracle.determinations.cloud.ds.plugin.RuntimeCloudBatchThrottlePlugin;
import com.oracle.determinations.cloud.ds.plugin.RuntimeDSACSLogger;
import com.oracle.determinations.cloud.ds.plugin.RuntimeDSBatchInstrumentationLoggerPlugin;
import com.oracle.determinations.cloud.ds.plugin.RuntimeDSInterviewInstrumentationLoggerPlugin;
import com.oracle.determinations.cloud.ds.plugin.RuntimeDSServiceInstrumentationLoggerPlugin;
import com.oracle.determinations.cloud.j2ee.OPAWebappInitializer;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.rest.batch.BatchExecutorService;
import com.oracle.determinations.util.plugins.Plugin;

import java.util.ArrayList;

import javax.servlet.ServletContextEvent;

public class DeterminationsServerInitializer extends OPAWebappInitializer {

	/** {@inheritDoc} */
	@Override
	public void contextDestroyed(javax.servlet.ServletContextEvent event) {
		super.contextDestroyed(event);
		DSServletContext.clearEnvironmentPlugins();
		BatchExecutorService.shutdownService();
	}

	/** {@inheritDoc} */
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		super.contextInitialized(servletContextEvent);

		// Three instrumentation plugins are always installed. Service cloud adds a usage-logging
		// plugin and a batch concurrency throttle, giving five in all.
		ArrayList<Plugin> plugins = new ArrayList<Plugin>();
		plugins.add(new RuntimeDSInterviewInstrumentationLoggerPlugin());
		plugins.add(new RuntimeDSServiceInstrumentationLoggerPlugin());
		plugins.add(new RuntimeDSBatchInstrumentationLoggerPlugin(configProvider));
		if (isServiceCloud()) {
			// One RuntimeDSACSLogger is built here and handed to the batch context plugin, which
			// keeps it for its whole life.
			RuntimeDSACSLogger acslogger = new RuntimeDSACSLogger(configProvider);
			plugins.add(new RuntimeACSBatchContextInstrumentationPlugin(acslogger));
			plugins.add(new RuntimeCloudBatchThrottlePlugin(configProvider));
		}
		DSServletContext.setEnvironmentPlugins(plugins);
		DSServletContext.setServiceCloud(isServiceCloud());
		// The executor starts last, after the plugins and the cloud flag are set in
		// DSServletContext.
		BatchExecutorService.startupService(configProvider);
	}

}
