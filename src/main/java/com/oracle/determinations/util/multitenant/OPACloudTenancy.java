package com.oracle.determinations.util.multitenant;

/**
 * Holds the tenancy provider of the webapps.
 */
public class OPACloudTenancy
{
	static TenancyProvider tenancyProvider;

	public static TenancyProvider getTenancyProvider()
	{
		return tenancyProvider;
	}

	/**
	 * Sets the provider; multitenancy is on when the provider is not null.
	 */
	public static void setTenancyProvider(TenancyProvider tenancyProvider)
	{
		setTenancyProvider(tenancyProvider, tenancyProvider != null);
	}

	/**
	 * Sets the provider and whether requests run as their own tenants (multitenant) or all as
	 * {@link Tenant#SINGLE_TENANT}.
	 */
	public static void setTenancyProvider(TenancyProvider tenancyProvider, boolean multitenant)
	{
		OPACloudTenancy.tenancyProvider = tenancyProvider;
		Tenant.activateMultitenancy(multitenant);
	}
}
