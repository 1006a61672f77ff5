/*
 * Tags log output for each request with a context value configured on the filter, by putting it
 * into the Log4j thread context while the rest of the filter chain runs.
 */
package com.oracle.determinations.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.logging.log4j.CloseableThreadContext;

public class LoggingFilter implements Filter {

	private String logContext;

	@Override
	public void init(FilterConfig config) throws ServletException {
		// The value is read once at init and shared by all requests. If the init parameter is not
		// set, it is null.
		logContext = config.getInitParameter("logContext");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Closing the instance at the end of the block undoes the put, whether the chain returns
		// or throws, so the entry does not outlive this request on the worker thread.
		try (CloseableThreadContext.Instance contextEntry = CloseableThreadContext.put("logContext", logContext)) {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() { }

}
