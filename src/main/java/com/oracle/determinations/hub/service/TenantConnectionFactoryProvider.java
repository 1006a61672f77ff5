package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.util.multitenant.Tenant;

/**
 * An interface that can be injected into the Hub to provide database connections for tenants.
 */
public interface TenantConnectionFactoryProvider {
  /**
   * ServiceLocator calls this for every tenant other than Tenant.SINGLE_TENANT.
   */
  ConnectionFactory getConnectionFactoryForTenant(Tenant t);
}
