/*
 * Metrics servlet for the determinations server. The base servlet asks getCollectors what to
 * report and isServiceable whether to answer a request. This subclass supplies a fixed set of
 * collectors and serves a request only when the tenant's "metrics" feature flag is set.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.server.metrics.DeterminationsMetricsCollector;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.metrics.HttpMetricsCollector;
import com.oracle.determinations.util.metrics.MetricsCollector;
import com.oracle.determinations.util.metrics.VersionInfoMetricsCollector;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.web.metrics.BaseDeterminationsMetricsServlet;
import com.oracle.determinations.web.metrics.RuntimeConnectionMetricsCollector;

import javax.servlet.http.HttpServletRequest;

public class DSMetricsServlet extends BaseDeterminationsMetricsServlet {

  /**
   * Built once at class load from each collector's getInstance; getCollectors returns this same
   * array on every call.
   */
  private static final MetricsCollector[] METRICS_COLLECTORS = new MetricsCollector[] {
    VersionInfoMetricsCollector.getInstance(),
    DeterminationsMetricsCollector.getInstance(),
    HttpMetricsCollector.getInstance(),
    RuntimeConnectionMetricsCollector.getInstance(),
  };

  /** {@inheritDoc} */
  @Override
  protected MetricsCollector[] getCollectors() {
    return METRICS_COLLECTORS;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean isServiceable(HttpServletRequest httpRequest) {
    TenancyProvider tenancyProvider = OPACloudTenancy.getTenancyProvider();
    // Find the hub for this request before looking up the tenant's configuration
    tenancyProvider.autoDiscoverHub(httpRequest);
    RuntimeConfigurationProvider runtimeConfigurationProvider = tenancyProvider.getRuntimeConfigurationForTenant(httpRequest);
    // Compares by reference to Boolean.TRUE, so a missing flag (null) or false yields false and
    // the request is not served.
    return (runtimeConfigurationProvider.getRuntimeConfiguration().getFeatureFlags().get("metrics") == Boolean.TRUE);
  }

}
