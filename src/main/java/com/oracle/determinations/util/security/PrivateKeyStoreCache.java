package com.oracle.determinations.util.security;

import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The client private keys of the current tenant by name, as key store builders. The whole set is
 * replaced whenever the hub's private keys change.
 */
public final class PrivateKeyStoreCache
{
	private volatile Map<String, KeyStore.Builder> entries = Collections.emptyMap();

	/**
	 * The current tenant's cache.
	 */
	public static PrivateKeyStoreCache getCache()
	{
		return TenantSingletons.getTenantSingleton(PrivateKeyStoreCache.class);
	}

	/**
	 * Replaces every entry; null clears them.
	 */
	public void setEntries(Map<String, KeyStore.Builder> entries)
	{
		this.entries = entries == null ? Collections.<String, KeyStore.Builder>emptyMap()
				: Collections.unmodifiableMap(new HashMap<String, KeyStore.Builder>(entries));
	}

	/**
	 * @return the builder of the named key, or null when there is none
	 */
	public KeyStore.Builder getPrivateKeyBuilder(String name)
	{
		return name == null ? null : entries.get(name);
	}
}
