/*
 * Base class for Prometheus metrics endpoints. At init, the collectors a subclass supplies are
 * registered with the default registry and remembered. At destroy, those same collectors are
 * unregistered. Each request is served only if the subclass accepts it; otherwise the response is
 * a bare 404.
 */
package com.oracle.determinations.web.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.MetricsServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseDeterminationsMetricsServlet extends MetricsServlet {

	/**
	 * Holds only collectors whose register call returned, so destroy unregisters exactly those.
	 */
	private List<MetricsCollector> registeredCollectors = new ArrayList<>();

	@Override
	public void init() throws ServletException {
		super.init();
		// Clearing first stops a repeated init from keeping entries from an earlier run.
		registeredCollectors.clear();
		for (MetricsCollector collector : getCollectors()) {
			collector.register(CollectorRegistry.defaultRegistry);
			registeredCollectors.add(collector);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		for (MetricsCollector collector : registeredCollectors) {
			collector.unregister(CollectorRegistry.defaultRegistry);
		}
		registeredCollectors.clear();
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!isServiceable(req)) {
			// Only the status is set and the metrics output is skipped, so a rejected request gets
			// an empty 404.
			resp.setStatus(FOUR_OH_FOUR);
			return;
		}

		super.service(req, resp);
	}

	protected abstract boolean isServiceable(HttpServletRequest req);
	protected abstract MetricsCollector[] getCollectors();

	private static final int FOUR_OH_FOUR = 404;

}
