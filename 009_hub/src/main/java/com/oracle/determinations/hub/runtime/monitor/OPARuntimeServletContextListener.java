package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.runtime.keystore.KeyStoreCacheUpdater;
import com.oracle.determinations.hub.runtime.rightnow.RNConnectionDetailsProvider;
import com.oracle.determinations.hub.runtime.truststore.TrustStoreCacheUpdater;
import com.oracle.determinations.hub.service.ServiceLocator;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;

/**
 * This listener enables shutdown of statically initialized resources that
 * we need to cleanly disconnect from.
 *
 */

public class OPARuntimeServletContextListener implements ServletContextListener
{
    /**
     * The cache updaters unregister from the monitor before it shuts down. ServiceLocator goes
     * after them because they call it. Logging shuts down last so the earlier steps can still log.
     */
    @Override
    public void contextDestroyed(ServletContextEvent arg0)
    {
        // close any connections to RightNow, stop any monitor threads
        RNConnectionDetailsProvider.shutdown();
        KeyStoreCacheUpdater.shutdown();
        TrustStoreCacheUpdater.shutdown();
        HubRuntimeMonitor.shutdown();
        ServiceLocator.destroy();
        LogManager.shutdown();
    }

    @Override
    public void contextInitialized(ServletContextEvent arg0) {
        // DO NOTHING
    }
}
