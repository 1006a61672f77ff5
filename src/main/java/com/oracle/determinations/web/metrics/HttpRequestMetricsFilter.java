/*
 * Wraps each HTTP request and response in metrics wrappers and passes the wrappers down the filter
 * chain. It then records the outcome through a per-request collector context. When a downstream
 * filter or servlet throws, the client gets a 500 status before the exception is rethrown.
 */
package com.oracle.determinations.web.metrics;

import com.oracle.determinations.util.metrics.HttpMetricsCollector;
import com.oracle.determinations.util.metrics.HttpServletRequestMetricsWrapper;
import com.oracle.determinations.util.metrics.HttpServletResponseMetricsWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRequestMetricsFilter implements Filter {

	@Override
	public void init(FilterConfig fc) throws ServletException { }

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Started before the chain runs, so the observed duration covers the whole request.
		final HttpMetricsCollector.Context metricsContext = HttpMetricsCollector.getInstance().startContext();
		// The casts require HTTP request and response objects; they run before the try, so a cast
		// failure skips observe.
		final HttpServletRequestMetricsWrapper metricsRequest = new HttpServletRequestMetricsWrapper((HttpServletRequest)request);
		final HttpServletResponseMetricsWrapper metricsResponse = new HttpServletResponseMetricsWrapper((HttpServletResponse)response);
		try {
			chain.doFilter(metricsRequest, metricsResponse);
		} catch (Exception ex) {
			// Calling sendError on a committed response throws IllegalStateException, so only
			// uncommitted responses are switched to 500 for observe to record.
			if (!metricsResponse.isCommitted()) {
				metricsResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			throw ex;
		} finally {
			// Runs on both success and failure, after any error status has been set.
			metricsContext.observe(metricsRequest, metricsResponse);
		}
	}

	@Override
	public void destroy() { }

}
