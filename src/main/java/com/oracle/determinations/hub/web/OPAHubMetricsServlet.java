/*
 * Serves metrics from a fixed list of collector singletons, and answers only while the hub
 * property "feature_metrics_enabled" is true. init registers an inner listener with
 * HubRuntimeMonitor and passes the property map that registration returns to notify, which sets
 * the starting state. Later property-change events flow through the same notify, so the switch
 * follows configuration at runtime. destroy unregisters the listener and turns serving off.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.metrics.ConnectionMetricsCollector;
import com.oracle.determinations.hub.metrics.DeploymentMetricsCollector;
import com.oracle.determinations.hub.metrics.HubRuntimeMonitorEventMetricsCollector;
import com.oracle.determinations.hub.metrics.HubRuntimeMonitorRefreshMetricsCollector;
import com.oracle.determinations.hub.metrics.HubVersionInfoMetricsCollector;
import com.oracle.determinations.hub.metrics.MaintenanceTaskMetricsCollector;
import com.oracle.determinations.hub.metrics.MemcachedMetricsCollector;
import com.oracle.determinations.hub.metrics.ProjectMetricsCollector;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.util.metrics.HttpMetricsCollector;
import com.oracle.determinations.util.metrics.MetricsCollector;
import com.oracle.determinations.util.metrics.VirusScannerMetricsCollector;
import com.oracle.determinations.web.metrics.BaseDeterminationsMetricsServlet;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class OPAHubMetricsServlet extends BaseDeterminationsMetricsServlet {

	/**
	 * getCollectors returns this array itself, so the base class sees the collectors in this
	 * order. The array belongs to each servlet instance, but every entry is a shared getInstance
	 * singleton.
	 */
	private final MetricsCollector[] METRICS_COLLECTORS = new MetricsCollector[] {
			HubVersionInfoMetricsCollector.getInstance(),
			HttpMetricsCollector.getInstance(),
			ConnectionMetricsCollector.getInstance(),
			DeploymentMetricsCollector.getInstance(),
			ProjectMetricsCollector.getInstance(),
			VirusScannerMetricsCollector.getInstance(),
			MemcachedMetricsCollector.getInstance(),
			MaintenanceTaskMetricsCollector.getInstance(),
			HubRuntimeMonitorRefreshMetricsCollector.getInstance(),
			HubRuntimeMonitorEventMetricsCollector.getInstance()
	};
	
	private final ConfigPropertiesChangeListener listener = new ConfigPropertiesChangeListener();
	/**
	 * Starts false, so requests are refused until a property map sets it. It is written from
	 * listener callbacks and read on request threads.
	 */
	private final AtomicBoolean enabled = new AtomicBoolean(false);

	@Override
	protected MetricsCollector[] getCollectors() {
		return METRICS_COLLECTORS;
	}
	
    @Override
    public void init() throws ServletException {
        super.init();
        // Registration's return value seeds the flag; if that map lacks the key, serving stays
        // off.
        notify(HubRuntimeMonitor.getInstance().addHubConfigPropsListener(listener));
    }
    
    @Override
    public void destroy() {
        super.destroy();
        HubRuntimeMonitor.getInstance().removeHubConfigPropsListener(listener);
        // Cleared after the listener is removed, so any request still reaching isServiceable is
        // refused.
        enabled.set(false);
    }
	
	@Override
	protected boolean isServiceable(HttpServletRequest request) {
		// The request itself is not inspected; the answer depends only on the flag.
		return enabled.get();
	}
	
	protected void notify(Map<String, Property> configPropertyMap)
	{
        // A map without the key leaves the flag unchanged rather than resetting it to false.
        if(configPropertyMap.containsKey("feature_metrics_enabled"))
        	enabled.set(configPropertyMap.get("feature_metrics_enabled").getBooleanValue());
	}

	/**
	 * Non-static, so events reach this servlet instance. The call below is qualified because the
	 * listener's own notify(event) would otherwise hide the servlet's notify(Map).
	 */
	private final class ConfigPropertiesChangeListener implements HubRuntimePropertiesChangeListener {
		@Override
		public void notify(HubRuntimePropertiesChangeEvent event) {
			OPAHubMetricsServlet.this.notify(event.getPropertyMap());
		}
	}
}
