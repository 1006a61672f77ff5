/*
 * Supplies a metrics servlet with a fixed list of collectors and lets each request through only
 * when its tenant's runtime configuration turns on the "metrics" feature flag. The tenancy
 * provider is asked first to discover the hub from the request, then for that tenant's
 * configuration.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.connector.core.metrics.DataAdaptorMetricsCollector;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.metrics.HttpMetricsCollector;
import com.oracle.determinations.util.metrics.MetricsCollector;
import com.oracle.determinations.util.metrics.VersionInfoMetricsCollector;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.web.metrics.BaseDeterminationsMetricsServlet;
import com.oracle.determinations.web.metrics.RuntimeConnectionMetricsCollector;
import com.oracle.determinations.web.platform.metrics.CookielessProxyMetricsCollector;
import com.oracle.determinations.web.platform.metrics.InterviewMetricsCollector;

import javax.servlet.http.HttpServletRequest;

public class WebDeterminationsMetricsServlet extends BaseDeterminationsMetricsServlet {

    /**
     * Built once when the class loads and shared by every request; getCollectors hands out this
     * same array rather than a copy.
     */
    private static final MetricsCollector[] METRICS_COLLECTORS = new MetricsCollector[] {
        VersionInfoMetricsCollector.getInstance(),
        HttpMetricsCollector.getInstance(),
        RuntimeConnectionMetricsCollector.getInstance(),
        DataAdaptorMetricsCollector.getInstance(),
        CookielessProxyMetricsCollector.getInstance(),
        InterviewMetricsCollector.getInstance(),
    };

    @Override
    protected MetricsCollector[] getCollectors() {
        return METRICS_COLLECTORS;
    }

    @Override
    protected boolean isServiceable(HttpServletRequest request) {
        TenancyProvider tenancyProvider = OPACloudTenancy.getTenancyProvider();
        // Runs before the configuration lookup on the same request, so the lookup sees whatever
        // hub discovery produced.
        tenancyProvider.autoDiscoverHub(request);
        RuntimeConfigurationProvider configurationProvider = tenancyProvider.getRuntimeConfigurationForTenant(request);
        // Only a value identical to Boolean.TRUE passes; a missing flag yields null, compares
        // unequal and refuses the request.
        return configurationProvider.getRuntimeConfiguration().getFeatureFlags().get("metrics") == Boolean.TRUE;
    }

}
