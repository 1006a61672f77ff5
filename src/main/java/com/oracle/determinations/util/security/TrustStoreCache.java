package com.oracle.determinations.util.security;

import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.security.KeyStore;

/**
 * The trust store of the current tenant: the public certificates the hub holds, used when this
 * runtime calls out over TLS. It is replaced whenever the hub's certificates change.
 */
public final class TrustStoreCache
{
	private volatile KeyStore trustStore;

	/**
	 * The current tenant's cache.
	 */
	public static TrustStoreCache getCache()
	{
		return TenantSingletons.getTenantSingleton(TrustStoreCache.class);
	}

	/**
	 * @return the trust store last set, or null when none has been set
	 */
	public KeyStore getTrustStore()
	{
		return trustStore;
	}

	public void setTrustStore(KeyStore trustStore)
	{
		this.trustStore = trustStore;
	}
}
