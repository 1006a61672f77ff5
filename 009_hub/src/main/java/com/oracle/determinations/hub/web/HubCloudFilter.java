/*
 * Sets up the tenant context for each request and wraps the request and response before the rest
 * of the chain runs. The tenant comes from the tenancy provider when there is one, and a request
 * it cannot map ends with 404; with no provider the single tenant is used. The request context is
 * started, the request is wrapped in HubRequestWrapper and the response in
 * OPACloudResponseWrapper, and the context is always completed afterwards.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.util.multitenant.RequestContext;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.web.util.OPACloudResponseWrapper;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.TenancyProvider;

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

public class HubCloudFilter implements Filter {

	private static final Logger log = LogManager.getLogger(HubCloudFilter.class);

	/**
	 * Captured in init and handed to every HubRequestWrapper, so init must run before doFilter.
	 */
	private ServletContext servletContext;
	@Override
	public void init(FilterConfig config) throws ServletException {
		this.servletContext = config.getServletContext();
	}

	@Override
	public void destroy() {
		
	}
	
	@Override
	public void doFilter(
        final ServletRequest req, final ServletResponse resp,
        final FilterChain filterChain) throws IOException, ServletException {

        final Tenant tenant;
        final TenancyProvider tenancyProvider = OPACloudTenancy.getTenancyProvider();

        if (tenancyProvider != null) {
            tenant = OPACloudTenancy.getTenancyProvider().getTenantForRequest((HttpServletRequest) req);
            
            // The 404 is sent before the context is started, so completeRequestContext must not,
            // and does not, run for this request.
            if (tenant == null) {
                ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        } else {
            tenant = Tenant.SINGLE_TENANT;
        }

        try {
            RequestContext.startRequestContext(tenant);

			log.trace("Wrapping request in OPACloudRequestWrapper, response in OPACloudResponseWrapper");

			HttpServletRequest request = new HubRequestWrapper((HttpServletRequest) req, (HttpServletResponse) resp, servletContext);

			// The response wrapper is given the wrapped request, so both wrappers share the same
			// session handling.
			filterChain.doFilter(request, new OPACloudResponseWrapper((HttpServletResponse) resp, request));

        } finally {
            // Runs even if the chain throws, so a request's tenant context never outlives the
            // request.
            RequestContext.completeRequestContext();
        }
    }
}
