package com.oracle.determinations.hub.web;

import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.RequestContext;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.web.util.OPACloudResponseWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All requests are passed through this filter. The {@link javax.servlet.ServletRequest} is wrapped so that any
 * multi-tenancy concepts can be bundled up within this class and so not leak into all the servlets.
 */
public class HubCloudFilter implements Filter {

    /**
     * Logs failures from tenant lookup, request context setup and the rest of the filter chain.
     */
    private static final Logger log = LogManager.getLogger(HubCloudFilter.class);

    private ServletContext servletContext;

    @Override
    public void init(final FilterConfig config) throws ServletException {
        this.servletContext = config.getServletContext();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain filterChain)
            throws IOException, ServletException {

        // Any exception from tenant lookup, context setup or the rest of the chain is logged and, if the
        // response is not yet committed, turned into a 500 here. sendError throws IllegalStateException if the response has
        // already been committed.
        try {

            final TenancyProvider tenancyProvider = OPACloudTenancy.getTenancyProvider();

            // with a tenancy provider the tenant is looked up for the request and an unknown tenant is rejected,
            // without one the hub runs single tenant
            Tenant tenant;
            if (tenancyProvider != null) {
                tenant = OPACloudTenancy.getTenancyProvider().getTenantForRequest((HttpServletRequest) req);
                if (tenant == null) {
                    ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_NOT_FOUND);
                    // An unknown tenant gets a 404 and the chain never runs, so no request context
                    // is started for it.
                    return;
                }
            } else {
                // single tenant
                tenant = Tenant.SINGLE_TENANT;
            }

            try {

                // The context is started only once a tenant is known. The finally below completes
                // it on every exit, including when the chain throws.
                RequestContext.startRequestContext(tenant);

                // wrap the request and response
                log.trace(
                        "Wrapping request in OPACloudRequestWrapper, response in OPACloudResponseWrapper");

                final HttpServletRequest request =
                        new HubRequestWrapper((HttpServletRequest) req, (HttpServletResponse) resp, servletContext);

                // The response wrapper is built from the wrapped request, not the raw one.
                filterChain.doFilter(request,
                        new OPACloudResponseWrapper((HttpServletResponse) resp, request));

            } finally {
                RequestContext.completeRequestContext();
            }

        } catch (Exception e) {
            log.error("Internal server error", e);
            if (!resp.isCommitted()) {
                ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

    }


}
