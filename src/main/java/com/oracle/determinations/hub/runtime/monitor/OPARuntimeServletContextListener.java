/*
 * Schedules two fixed-rate jobs on the shared StaticExecutor when the servlet context starts, and
 * tears down runtime services when it is destroyed. At startup, the maintenance job (statistics
 * trim, then log-entry trim) first runs after 5 minutes and then every 5 minutes. The connection
 * status cache refresh first runs after 2 seconds and then every 300 seconds. At shutdown, the
 * named services are shut down first, then each tenant's action logger, then the executor, and
 * finally the tenant singletons are cleared.
 */
package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.runtime.keystore.KeyStoreCacheUpdater;
import com.oracle.determinations.hub.runtime.livecache.LiveConnectionCacheManager;
import com.oracle.determinations.hub.runtime.maintenance.MaintenanceTaskFactory;
import com.oracle.determinations.hub.runtime.rightnow.RNConnectionDetailsProvider;
import com.oracle.determinations.hub.runtime.truststore.TrustStoreCacheUpdater;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;

/**
 * Servlet context listener for the Determinations Engine Runtime, which schedules periodic
 * tasks on context startup and shuts down services on context shutdown.
 */
public class OPARuntimeServletContextListener
  implements ServletContextListener
{
  @Override
  public void contextDestroyed(ServletContextEvent arg0)
  {
    RNConnectionDetailsProvider.shutdown();
    KeyStoreCacheUpdater.shutdown();
    TrustStoreCacheUpdater.shutdown();
    HubRuntimeMonitor.shutdown();
    ServiceLocator.destroy();
    LogManager.shutdown();
    LiveConnectionCacheManager.clear();

    //Shut down the action loggers of all tenants
    for (ActionCaptureServiceActionLogger loggingService : TenantSingletons.getExistingSingletons(ActionCaptureServiceActionLogger.class))
    {
      loggingService.shutdown();
    }

    // This stops the executor that contextInitialized scheduled both jobs on, so neither job runs
    // again after this point.
    StaticExecutor.shutdownExecutorNow();
    TenantSingletons.clearAll();
  }

  @Override
  public void contextInitialized(ServletContextEvent arg0)
  {
    //Schedule the periodic maintenance task.
    StaticExecutor.getExecutor().scheduleAtFixedRate(MaintenanceTaskFactory.getPeriodicMaintenanceTask(), MaintenanceTaskFactory.PERIODIC_TASK_INITIAL_DELAY_IN_MINUTES, MaintenanceTaskFactory.PERIODIC_TASK_PERIOD_MINUTES, TimeUnit.MINUTES);
    
    //Schedule the task to refresh our connection status cache.
    StaticExecutor.getExecutor().scheduleAtFixedRate(MaintenanceTaskFactory.runConnectionStatusCacheUpdateTask(), MaintenanceTaskFactory.PERIODIC_CACHE_INITIAL_DELAY_IN_SECONDS, MaintenanceTaskFactory.PERIODIC_CACHE_PERIOD_SECONDS, TimeUnit.SECONDS);
  }
}
