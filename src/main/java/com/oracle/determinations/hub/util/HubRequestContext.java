/*
 * Binds a per-request cache of configuration properties and an authentication token to the current
 * thread. Constructing a context registers it and fails if one is already active on that thread;
 * close removes it, so try-with-resources bounds its lifetime. Other code reaches it through
 * getCurrentContext, which returns null outside such a scope.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.ConfigurationProperties;

public class HubRequestContext implements AutoCloseable {

	/**
	 * Static, so every thread has exactly one slot and sees only the context it registered.
	 */
	private static ThreadLocal<HubRequestContext> activeRequestContext = new ThreadLocal<>();

	public static HubRequestContext getCurrentContext() {
		return activeRequestContext.get();
	}

	private ConfigurationProperties cachedConfigurationProperties;
	private AuthenticationToken cachedAuthenticationToken;

	public HubRequestContext() {
		if ( null != getCurrentContext() )
			throw new HubRuntimeException("Already active HubRequestContext");
		activeRequestContext.set(this);
	}

	@Override
	public void close() {
		// Clears whichever context is on the calling thread, so it must run on the creating
		// thread; skipped, a pooled thread keeps the context and the next constructor there
		// throws.
		activeRequestContext.remove();
	}

	public ConfigurationProperties getCachedConfigurationProperties() {
		return cachedConfigurationProperties;
	}

	public void setCachedConfigurationProperties(ConfigurationProperties cachedConfigurationProperties) {
		this.cachedConfigurationProperties = cachedConfigurationProperties;
	}

	public AuthenticationToken getCachedAuthenticationToken() {
		return cachedAuthenticationToken;
	}

	public void setCachedAuthenticationToken(AuthenticationToken auth) {
		this.cachedAuthenticationToken = auth;

	}

}
