package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps each servlet request to its tenant, and each tenant to its runtime configuration.
 */
public interface TenancyProvider
{
	public Tenant getTenantForRequest(HttpServletRequest req);

	public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenant);

	/**
	 * The runtime configuration of the request's tenant.
	 */
	public default RuntimeConfigurationProvider getRuntimeConfigurationForTenant(HttpServletRequest req)
	{
		Tenant tenant = getTenantForRequest(req);
		return tenant == null ? null : getRuntimeConfigurationForTenant(tenant.getName());
	}

	/**
	 * Lets a provider that is not yet bound to its hub find it from a request that reached this
	 * webapp. Providers that need no discovery do nothing.
	 */
	public default void autoDiscoverHub(HttpServletRequest req)
	{
	}
}
