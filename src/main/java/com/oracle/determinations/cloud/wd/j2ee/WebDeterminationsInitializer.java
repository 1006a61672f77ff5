package com.oracle.determinations.cloud.wd.j2ee;

import com.oracle.determinations.cloud.j2ee.OPAWebappInitializer;
import com.oracle.determinations.connector.plugin.DataAdaptorFactory;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import javax.servlet.ServletContextEvent;

/**
 * Registers the tenancy provider (as OPAWebappInitializer does) and the connectors' data adaptor
 * factory, so that interviews of deployments with a connector mapping get their data adaptor.
 */
public class WebDeterminationsInitializer extends OPAWebappInitializer
{
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent)
    {
        super.contextInitialized(servletContextEvent);
        // servlet contexts made after this (one per tenant, on the first request) get the factory
        WebDeterminationsServletContext.addEnvironmentPlugin(new DataAdaptorFactory(configProvider));
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent)
    {
        super.contextDestroyed(servletContextEvent);
        WebDeterminationsServletContext.clearEnvironmentPlugins();
    }
}
