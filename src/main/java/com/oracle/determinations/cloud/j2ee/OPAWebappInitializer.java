/*
 * Servlet-context listener that, at startup, reads two boolean init parameters and makes sure a
 * process-wide tenancy provider exists, keeping its cloud runtime configuration provider in
 * configProvider. At shutdown it stops logging and the shared executor, clears tenant singletons
 * and unregisters the tenancy provider. The getters only report the flags read in
 * contextInitialized, so they carry meaning once startup has run.
 */
package com.oracle.determinations.cloud.j2ee;

import com.oracle.determinations.cloud.runtime.ServiceCloudTenancyProvider;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.web.util.CloudRuntimeConfigurationProvider;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;

public class OPAWebappInitializer implements ServletContextListener {

    private final static String SERVICE_CLOUD_INIT_PARM = "service.cloud";
    private final static String COMPAT_INIT_PARAM = "compatibility.webapp";

    private boolean serviceCloud;
    private boolean multiTenant;
    private boolean compatibilityWebapp;
    /**
     * Either created here or taken from a tenancy provider that was already registered; protected
     * so subclasses can reach it after contextInitialized.
     */
    protected CloudRuntimeConfigurationProvider configProvider;

    public boolean isServiceCloud() {
        return serviceCloud;
    }

    public boolean isMultiTenant() {
        return multiTenant;
    }

    public boolean isCompatibilityWebapp() {
        return compatibilityWebapp;
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        LogManager.shutdown();
        StaticExecutor.shutdownExecutor();
        TenantSingletons.clearAll();
        // Cleared last, so a later contextInitialized finds no provider and registers a fresh one.
        OPACloudTenancy.setTenancyProvider(null, false);
    }

    @Override
    public void contextInitialized(ServletContextEvent context) {
        // Boolean.parseBoolean gives false for a missing parameter and for anything other than
        // "true" in any letter case.
        this.serviceCloud = Boolean.parseBoolean(
            context.getServletContext().getInitParameter(SERVICE_CLOUD_INIT_PARM));
        this.compatibilityWebapp = Boolean.parseBoolean(
            context.getServletContext().getInitParameter(COMPAT_INIT_PARAM));
        this.configProvider = registerCloudTenancyProvider();
    }

    private CloudRuntimeConfigurationProvider registerCloudTenancyProvider() {
        TenancyProvider tenancyProvider = OPACloudTenancy.getTenancyProvider();
        CloudRuntimeConfigurationProvider configProvider;

        // Reusing an existing provider avoids replacing one already registered in this process;
        // the else branch casts its single-tenant configuration to
        // CloudRuntimeConfigurationProvider, so the cast fails if it is another type.
        if (tenancyProvider == null) {
            configProvider = new CloudRuntimeConfigurationProvider();
            tenancyProvider = new ServiceCloudTenancyProvider(configProvider);
            OPACloudTenancy.setTenancyProvider(tenancyProvider, false);
        } else {
            configProvider = (CloudRuntimeConfigurationProvider)
                tenancyProvider.getRuntimeConfigurationForTenant(Tenant.SINGLE_TENANT.getName());
        }

        return configProvider;
    }
}
