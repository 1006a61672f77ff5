/*
 * Declares two lookups: resolving the tenant for an incoming HTTP request, and fetching that
 * tenant's runtime configuration provider.
 */
package com.oracle.determinations.web.util;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.multitenant.Tenant;

import javax.servlet.http.HttpServletRequest;

public interface TenancyProvider {
    public Tenant getTenantForRequest(HttpServletRequest req);
    public RuntimeConfigurationProvider getRuntimeConfiguration(Tenant tenant);
}
