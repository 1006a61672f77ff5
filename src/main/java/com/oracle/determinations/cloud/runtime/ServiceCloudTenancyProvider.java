/*
 * Single-tenant tenancy provider: every request maps to Tenant.SINGLE_TENANT and every tenant name
 * to the one CloudRuntimeConfigurationProvider given at construction. autoDiscoverHub binds that
 * configuration provider to a hub address derived from the request, once; later calls return at
 * once because the provider reports itself bound.
 */
package com.oracle.determinations.cloud.runtime;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.web.util.CloudRuntimeConfigurationProvider;
import com.oracle.determinations.web.util.WebUtil;

import java.util.Enumeration;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Service Cloud tenancy provider reports system information from the default runtime configuration
 * that discovers the hub.
 */
public class ServiceCloudTenancyProvider implements TenancyProvider {

    private CloudRuntimeConfigurationProvider configProvider;
    private static final Logger log = LogManager.getLogger(ServiceCloudTenancyProvider.class);

    /**
     * Construct a service cloud tenancy provider.
     *
     * @param configProvider    the root cloud provider to bind to the hub.
     */
    public ServiceCloudTenancyProvider(CloudRuntimeConfigurationProvider configProvider) {
        // Rejects null at construction, so later calls can use the field without checks.
        this.configProvider = Objects.requireNonNull(configProvider);
    }

    public void autoDiscoverHub(HttpServletRequest request) {
        bind(request);
    }
    
    public Tenant getTenantForRequest(HttpServletRequest request) {
        return Tenant.SINGLE_TENANT;
    }

    @Override
    public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenant) {
        return configProvider;
    }

    public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(HttpServletRequest request) {
        return getRuntimeConfigurationForTenant(getTenantForRequest(request).getName());
    }


    /**
     * Synchronized together with the isBound check, so when several first requests race, one binds
     * and the others wait and then return.
     */
    private synchronized void bind(HttpServletRequest request) {
        if (configProvider.isBound()) {
            return;
        }

        log.warn("Binding ServiceCloudRuntimeConfigurationProvider");

        //Add request details to the log for easy troubleshooting...
        if (log.isInfoEnabled()) {
            log.info("ContextPath: " + request.getContextPath());
            log.info("LocalAddr: " + request.getLocalAddr());
            log.info("PathInfo: " + request.getPathInfo());
            log.info("RequestURI: " + request.getRequestURI());
            log.info("RequestURL: " + request.getRequestURL());
            log.info("ServletPath: " + request.getServletPath());

            Enumeration headers = request.getHeaderNames();

            while (headers.hasMoreElements()) {
                String header = (String)headers.nextElement();
                // credential headers are not written to the log
                boolean sensitive = "Authorization".equalsIgnoreCase(header) || "Cookie".equalsIgnoreCase(header);
                log.debug("Header " + header + ": " + (sensitive ? "[redacted]" : request.getHeader(header)));
            }
        }

        configProvider.bindToHub(getHubUri(request));
    }

    /**
     * Replaces the last segment of the application context path with opa-hub, so
     * /tenant/web-determinations becomes /tenant/opa-hub, and prefixes the formatted local address
     * and port of the server that received the request.
     */
    private static String getHubUri(HttpServletRequest request) {
        String appContextPath = request.getContextPath();
        String hubContextPath = request.getContextPath().substring(
                0,appContextPath.lastIndexOf('/')) + "/opa-hub";

        return WebUtil.formatHostName(request.getLocalAddr(), request.getLocalPort()) + hubContextPath;
    }
}
