/*
 * Servlet filter that adds security headers to HTTP responses and then passes the request on down
 * the chain. Each HTTP response gets nosniff and XSS-protection headers plus one
 * Content-Security-Policy. Paths that ActionParser matches as "mobile" get their own policy, and
 * all other paths get the default one.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter for header required on all responses returned by the hub.
 *
 */
public final class RequiredResponseHeaderFilter implements Filter {
    private static final Logger log = LogManager.getLogger(RequiredResponseHeaderFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            // Responses that are not HTTP get no headers but still pass down the chain.
            if (response instanceof HttpServletResponse) {
                final HttpServletResponse httpResponse = (HttpServletResponse) response;
                try {
                    // Ensure static files are not mistaken for other MIME types
                    httpResponse.addHeader("X-Content-Type-Options", "nosniff");
    
                    // Guard against some forms of XSS in modern browsers
                    httpResponse.addHeader("X-XSS-Protection", "1; mode=block");

                    try {
                        // If the path info cannot be read or parsed, the error is only logged and
                        // the default policy is then applied.
                        final String uri = WebUtil.getEncodedPathInfo((HttpServletRequest) request);
                        if (uri != null) {
                            final ActionParser parser = new ActionParser(uri);
    
                            if (parser.match("mobile")) {
                                httpResponse.addHeader("Content-Security-Policy", "default-src 'self' gap-iab:; script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'self' data: 'unsafe-inline'; img-src 'self' documentation.custhelp.com; block-all-mixed-content");
                                // Returning here skips the default policy, and the finally block
                                // still runs the chain.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        log.error("An error has occurred", e);
                    }
                    // everything but mobile gets the default policy
                    httpResponse.addHeader("Content-Security-Policy", "default-src 'self' static.oracle.com; script-src 'self' static.oracle.com 'unsafe-eval' 'unsafe-inline'; style-src 'self' static.oracle.com 'unsafe-inline'; img-src 'self' data: static.oracle.com documentation.custhelp.com; block-all-mixed-content");
                } catch (Exception e) {
                    log.error("Internal server error", e);
                    // If adding a header fails, the client is sent a 500, and the chain still runs
                    // afterwards in the finally.
                    httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } finally {
            // Runs on every exit, including the mobile return and after sendError, so no path
            // through this filter stops the request.
            filterChain.doFilter(request, response);
        }
    }

}
