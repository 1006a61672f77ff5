/*
 * Servlet filter that answers requests with a 403 error when the hub runtime has been switched off
 * for the kind of access requested. At init it registers two listeners with the shared
 * HubRuntimeMonitor and seeds two volatile flags from the property map and the feature set that
 * those registrations return. Later change events flow through the inner listener classes into the
 * private notify overloads, which update the flags. doFilter reads the flags on every request, so
 * changes take effect without a restart, and destroy unregisters both listeners.
 */
package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.web.util.OPACloudRequestWrapper;

import java.io.IOException;
import java.util.Map;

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

public class DSCloudFilter implements Filter {

    private static final Logger LOGGER  = LogManager.getLogger( DSCloudFilter.class );

    private HubRuntimeMonitor monitor   = null;
    private HubRuntimePropertyChangeListener propertyListener = null;
    private HubRuntimeFeatureSetChangeListener featureSetListener = null;

    /**
     * Volatile because listener callbacks write these flags while request threads read them in
     * doFilter. Both start false, so every request is allowed until init or an event says
     * otherwise.
     */
    private volatile boolean runtimeDisabledForSessions = false;
    private volatile boolean runtimeDisabledForAssessAPI = false;

    public void init(FilterConfig config) throws ServletException {

	monitor = HubRuntimeMonitor.getInstance();

	propertyListener = new DSCloudFilterPropertyChangeListener();
	// Registration returns the current disable properties, so the starting value is read from that
	// map rather than from a first event. A null map or a missing entry leaves sessions enabled.
	Map<String, Property> properties = monitor.addDisablePropertiesListener( propertyListener );
	if (properties != null) {
	    Property disableForSessions = properties.get( "runtime_disabled_for_sessions" );
	    if (disableForSessions != null) {
		this.runtimeDisabledForSessions = disableForSessions.getBooleanValue();
	    }
	}

	featureSetListener = new DSCloudFilterFeatureSetChangeListener();
	HubFeatureSet featureSet = monitor.addHubFeatureSetChangeListener( featureSetListener );
	if (featureSet != null) {
	    // The flag is the inverse of the feature: a feature set with the Assess API enabled stores
	    // false here.
	    this.runtimeDisabledForAssessAPI = !featureSet.isEnabledAssessAPI();
	}
    }

    public void destroy() {
	// Guards against destroy running without a successful init. Each reference is nulled, so a
	// second call does nothing.
	if (monitor != null) {
	    if (propertyListener != null) {
		monitor.removeDisabledProperties(propertyListener);
		propertyListener = null;
	    }
	    if (featureSetListener != null) {
		monitor.removeHubFeatureSetChangeListener(featureSetListener);
		featureSetListener = null;
	    }
	    monitor = null;
	}
    }

    private void notify(HubRuntimePropertyChangeEvent event) {
	Property p = event.getProperty();
	if ("runtime_disabled_for_sessions".equals( p.getName() )) {
	    // Only a change of value is applied and logged, so repeated events carrying the same value
	    // stay quiet.
	    if (p.getBooleanValue().booleanValue() != runtimeDisabledForSessions) {
		this.runtimeDisabledForSessions = p.getBooleanValue();
		LOGGER.warn( "runtimeDisabledForSessions set to " + runtimeDisabledForSessions );
	    }
	}
    }

    private void notify(HubRuntimeFeatureSetChangeEvent event) {
	HubFeatureSet featureSet = event.getFeatureSet();
	// The stored flag is stale when isEnabledAssessAPI equals it. For example, enabled true while
	// the disabled flag is still true flips the flag to false and logs it. Null feature sets are
	// ignored.
	if (featureSet != null && featureSet.isEnabledAssessAPI() == runtimeDisabledForAssessAPI) {
	    this.runtimeDisabledForAssessAPI = !featureSet.isEnabledAssessAPI();
	    LOGGER.warn( "runtimeDisabledForAssessAPI set to " + runtimeDisabledForAssessAPI );
	}
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

	// The wrapper is built first, so the servlet path and path info below come from it, and it is
	// the request passed down the chain.
	HttpServletRequest httpRequest = new OPACloudRequestWrapper((HttpServletRequest) request);
	HttpServletResponse httpResponse = (HttpServletResponse) response;

	final String servletPath = httpRequest.getServletPath();
	final String pathInfo = httpRequest.getPathInfo();

	LOGGER.debug("Filtering request: servletPath=" + servletPath + ", pathInfo=" + pathInfo);

	// API calls are refused only when both flags are true. With sessions enabled, an API call
	// passes even while the Assess API is disabled.
	final boolean forbidden;
	// Path info such as /interview/start counts as a session request. Null path info or any other
	// path counts as an API call.
	if (pathInfo != null && pathInfo.startsWith("/interview")) {
	    // It's a sessions request
	    forbidden = runtimeDisabledForSessions;
	} else {
	    // It's an API call
	    forbidden = runtimeDisabledForAssessAPI && runtimeDisabledForSessions;
	}

	if (forbidden) {
	    LOGGER.info("URI '" + pathInfo + "' forbidden because the runtime has been disabled for this type of access");
	    // The chain is not invoked after sendError, so later filters and the servlet never see a
	    // forbidden request.
	    httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
	} else {
	    // Pass the request off to the next filter in the chain
	    filterChain.doFilter( httpRequest, httpResponse );
	}
    }

    /**
     * Forwards events to the enclosing filter's notify overloads, keeping all flag updates in one
     * place. Destroy removes these exact instances.
     */
    private final class DSCloudFilterPropertyChangeListener implements HubRuntimePropertyChangeListener {
	public void notify(HubRuntimePropertyChangeEvent event) {
	    DSCloudFilter.this.notify(event);
	}
    }

    private final class DSCloudFilterFeatureSetChangeListener implements HubRuntimeFeatureSetChangeListener {
	public void notify(HubRuntimeFeatureSetChangeEvent event) {
	    DSCloudFilter.this.notify(event);
	}
    }


}
