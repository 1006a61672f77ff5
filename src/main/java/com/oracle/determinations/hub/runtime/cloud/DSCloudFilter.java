package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;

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

/**
 * Servlet API Filter for OPA Cloud that wraps requests to remove the cloud path prefix and
 * rejects requests when the runtime has been disabled for their type of access.
 */
public class DSCloudFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger(DSCloudFilter.class);

    private HubRuntimeMonitor monitor = null;
    private HubRuntimePropertyChangeListener propertyListener = null;
    private HubRuntimeFeatureSetChangeListener featureSetListener = null;

    private volatile boolean runtimeDisabledForSessions = false;
    private volatile boolean runtimeDisabledForAssessAPI = false;

    @Override
    public void init(FilterConfig config) throws ServletException {

        monitor = HubRuntimeMonitor.getInstance();
        propertyListener = new DSCloudFilterPropertyChangeListener();
        Map<String, Property> properties = this.monitor.addDisablePropertiesListener(propertyListener);
        if (properties != null) {
            // Set the initial values of the properties.  This is necessary because the listener is
            // only notified of changes from this point on.

            Property disableForSessions = properties.get("runtime_disabled_for_sessions");
            if (disableForSessions != null) {
                runtimeDisabledForSessions = disableForSessions.getBooleanValue();
            }
        }

        featureSetListener = new DSCloudFilterFeatureSetChangeListener();
        HubFeatureSet featureSet = this.monitor.addHubFeatureSetChangeListener(featureSetListener);
        if (featureSet != null) {
            runtimeDisabledForAssessAPI = !featureSet.isEnabledAssessAPI();
        }

    }

    @Override
    public void destroy() {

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

    private final class DSCloudFilterPropertyChangeListener implements HubRuntimePropertyChangeListener {

        @Override
        public void notify(HubRuntimePropertyChangeEvent event) {
            DSCloudFilter.this.notify(event);
        }

    }

    /**
     * Updates if the runtime has been disabled for sessions.
     *
     * @param event contains a Property that is either runtime_disabled_for_sessions
     *              or runtime_disabled_for_users.
     */
    private void notify(HubRuntimePropertyChangeEvent event) {

        Property p = event.getProperty();
        if ("runtime_disabled_for_sessions".equals(p.getName())) {
            if (p.getBooleanValue() != runtimeDisabledForSessions) {
                runtimeDisabledForSessions = p.getBooleanValue();
                LOGGER.warn("runtimeDisabledForSessions set to " + runtimeDisabledForSessions);
            }
        }

    }

    private final class DSCloudFilterFeatureSetChangeListener implements HubRuntimeFeatureSetChangeListener {

        @Override
        public void notify(HubRuntimeFeatureSetChangeEvent event) {
            DSCloudFilter.this.notify(event);
        }

    }

    private void notify(HubRuntimeFeatureSetChangeEvent event) {

        HubFeatureSet featureSet = event.getFeatureSet();
        if (featureSet != null) {
            // the state changes when "enabled" equals the current "disabled" flag
            if (featureSet.isEnabledAssessAPI() == runtimeDisabledForAssessAPI) {
                runtimeDisabledForAssessAPI = !featureSet.isEnabledAssessAPI();
                LOGGER.warn("runtimeDisabledForAssessAPI set to " + runtimeDisabledForAssessAPI);
            }
        }

    }

    /**
     * Filters a request, rejecting it with 403 when the runtime has been disabled
     * for its type of access.
     *
     * @param  request  the request to filter
     * @param  response the response
     * @param  chain    the filter chain
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {

        HttpServletRequest httpRequest = new OPACloudRequestWrapper((HttpServletRequest) request);
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String servletPath = httpRequest.getServletPath();
        String pathInfo = httpRequest.getPathInfo();
        LOGGER.debug("Filtering request: servletPath=" + servletPath + ", pathInfo=" + pathInfo);

        boolean forbidden = false;
        if (pathInfo != null && pathInfo.startsWith("/interview")) {
            forbidden = runtimeDisabledForSessions;
        }
        else {
            // Other requests are only forbidden when both the Assess API and sessions are disabled.
            forbidden = this.runtimeDisabledForAssessAPI && this.runtimeDisabledForSessions;
        }
        if (forbidden) {
            LOGGER.info("URI '" + pathInfo + "' forbidden because the runtime has been disabled for this type of access");
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        else {
            chain.doFilter(httpRequest, httpResponse);
        }

    }

}
