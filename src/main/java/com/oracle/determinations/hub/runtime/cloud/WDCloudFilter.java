package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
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
 * Servlet API Filter for OPA Cloud interviews that redirects start session requests to the
 * OWD compatibility proxy when configured and rejects session requests when the runtime has
 * been disabled for their type of access.
 */
public class WDCloudFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger(WDCloudFilter.class);

    private static final String OWD_PROXY_CONTEXT_PATH_INIT_PARAM = "owd_compatibility_proxy_url";
    private static final long TWO_MINUTES_IN_MILLIS = (long)(2 * 60 * 1000);

    private HubRuntimeMonitor monitor = null;
    private HubRuntimePropertyChangeListener propertyListener = null;
    private HubRuntimePropertiesChangeListener wdConfigListener = null;

    private volatile boolean runtimeDisabledForSessions = false;
    private volatile boolean runtimeDisabledForUsers = false;
    private volatile boolean runtimeEnabledForEmployees = false;

    private String[] corsWhiteList = new String[0];

    private String proxyContextPath = null;

    @Override
    public void init(FilterConfig config) throws ServletException {

        // Get the context path of the Oracle Web Determinations (OWD) server to which we will proxy this request for Compatibility.
        // This will be null if the proxy is not required.
        this.proxyContextPath = config.getInitParameter(OWD_PROXY_CONTEXT_PATH_INIT_PARAM);
        LOGGER.warn("Initialising filter: proxyContextPath=" + this.proxyContextPath);

        monitor = HubRuntimeMonitor.getInstance();
        propertyListener = new WDCloudFilterPropertyChangeListener();
        Map<String, Property> properties = this.monitor.addDisablePropertiesListener(propertyListener);
        if (properties != null) {
            // Set the initial values of the properties.  This is necessary because the listener is
            // only notified of changes from this point on.

            Property disableForSessions = properties.get("runtime_disabled_for_sessions");
            if (disableForSessions != null) {
                runtimeDisabledForSessions = disableForSessions.getBooleanValue();
            }

            Property disableForUsers = properties.get("runtime_disabled_for_users");
            if (disableForUsers != null) {
                runtimeDisabledForUsers = disableForUsers.getBooleanValue();
            }

            Property enableForEmployees = properties.get("runtime_enabled_for_employees");
            if (enableForEmployees != null) {
                runtimeEnabledForEmployees = enableForEmployees.getBooleanValue();
            }
        }

        wdConfigListener = new HubRuntimePropertiesChangeListener() {
            public void notify(HubRuntimePropertiesChangeEvent event) {
                for (Property p : event.getProperties()) {
                    if (p.getName().equals("interview_cors_whitelist")) {
                        updateInterviewCORSWhiteList(p);
                    }
                }
            }
        };
        properties = monitor.addWDConfigPropsListener(wdConfigListener);
        if (properties != null) {
            updateInterviewCORSWhiteList(properties.get("interview_cors_whitelist"));
        }
    }

    private synchronized void updateInterviewCORSWhiteList(Property p) {
        this.corsWhiteList = (p == null || p.getStringValue() == null || p.getStringValue().length() == 0 ? new String[] {} : p.getStringValue().split(";"));
    }

    synchronized String[] getCorsWhiteList() {
        return this.corsWhiteList;
    }

    @Override
    public void destroy() {

        if (monitor != null) {
            if (propertyListener != null) {
                monitor.removeDisabledProperties(propertyListener);
                propertyListener = null;
            }
            if (wdConfigListener != null) {
                monitor.removeWDConfigPropsListener(wdConfigListener);
                wdConfigListener = null;
            }
            monitor = null;
        }

    }

    /**
     * Updates if the runtime has been disabled for sessions or users, or enabled for employees.
     *
     * @param event contains a Property that is runtime_disabled_for_sessions,
     *              runtime_disabled_for_users or runtime_enabled_for_employees.
     */
    private void notify(HubRuntimePropertyChangeEvent event) {

        Property p = event.getProperty();
        if ("runtime_disabled_for_sessions".equals(p.getName())) {
            runtimeDisabledForSessions = p.getBooleanValue();
            LOGGER.warn("runtimeDisabledForSessions set to " + runtimeDisabledForSessions);
        }
        else if ("runtime_disabled_for_users".equals(p.getName())) {
            runtimeDisabledForUsers = p.getBooleanValue();
            LOGGER.warn("runtimeDisabledForUsers set to " + runtimeDisabledForUsers);
        }
        else if ("runtime_enabled_for_employees".equals(p.getName())) {
            runtimeEnabledForEmployees = p.getBooleanValue();
            LOGGER.warn("runtimeEnabledForEmployees set to " + runtimeEnabledForEmployees);
        }
        else {
            LOGGER.error("Unknown property in event: " + p.getName());
        }

    }

    private final class WDCloudFilterPropertyChangeListener implements HubRuntimePropertyChangeListener {

        @Override
        public void notify(HubRuntimePropertyChangeEvent event) {
            WDCloudFilter.this.notify(event);
        }

    }

    /**
     * Filters an OPA Cloud request: start session requests are redirected to the OWD
     * compatibility proxy when proxyContextPath is specified, and session requests are
     * rejected when the runtime has been disabled for their type of access.
     *
     * @param  request      the request to filter
     * @param  response     the response
     * @param  filterChain  the filter chain
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
    throws IOException, ServletException {

        OPACloudRequestWrapper httpRequest = new OPACloudRequestWrapper((HttpServletRequest) request);
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String uri = httpRequest.getPathInfo();
        LOGGER.debug("httpRequest.getPathInfo(): " + uri);

        boolean isStartSessionURI = isStartSessionURI(uri);
        boolean isResumeSessionURI = isResumeSessionURI(uri);
        boolean isJSONSessionURI = isJSONSessionURI(uri);

        // Are we expecting redirection for owd compatibility?  If so, we will need to
        // redirect any startsession requests.
        //
        // Note proxyContextPath will only ever be set for OWD compatibility, so if set, it means we
        // are expecting redirection.

        boolean isStartSessionRedirectRequired = this.proxyContextPath != null && isStartSessionURI;
        if (isStartSessionRedirectRequired) {

            // The owd proxy param is a timestamp in millis set when redirected to WD.  Requests without it,
            // or with one older than two minutes, are redirected to the proxy.
            long timestamp = 0;
            try {
                timestamp = Long.valueOf(httpRequest.getOwdProxyParam());
            }
            catch (Exception ex) {
                LOGGER.info("Bad value for owd proxy param " + httpRequest.getOwdProxyParam());
            }

            if (timestamp < System.currentTimeMillis() - TWO_MINUTES_IN_MILLIS) {

                String redirectURI = httpRequest.getRequestURI();
                redirectURI = redirectURI.substring(httpRequest.getContextPath().length());
                redirectURI = this.proxyContextPath + (redirectURI.startsWith("/") ? redirectURI : "/" + redirectURI);

                String queryParams = httpRequest.getQueryString();
                if (queryParams != null && queryParams.length() > 0) {
                    redirectURI += ("?" + queryParams);
                }

                httpResponse.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                httpResponse.setHeader("Location", redirectURI);
                return;

            }

        }

        boolean forbidden = false;
        if (isStartSessionURI || isResumeSessionURI) {
            if (uri != null && uri.startsWith("/secure")) {
                forbidden = this.runtimeDisabledForUsers;
            }
            else {
                // Requests naming a unique user are only forbidden when users are disabled
                // and employees are not enabled.
                if (httpRequest.getParameter("opauniqueuser") != null) {
                    forbidden = this.runtimeDisabledForUsers && !this.runtimeEnabledForEmployees;
                }
                else {
                    forbidden = this.runtimeDisabledForSessions;
                }
            }
        }
        if (forbidden) {
            LOGGER.info("URI '" + uri + "' forbidden because the runtime has been disabled for this type of access");
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            if (isJSONSessionURI) {
                setCorsHeaders(httpRequest,httpResponse);
                httpResponse.setContentType("application/json");
                JSONObject json = new JSONObject();
                JSONArray errors = new JSONArray();
                json.put("errors", errors);
                JSONObject err = new JSONObject();
                err.put("rawMessage", "This site is not authorized for interviews on this channel.");
                err.put("message", "This site is not authorized for interviews on this channel.");
                errors.put(err);
                try (PrintWriter w = httpResponse.getWriter()) {
                    json.write(w);
                }
            }
            else {
                httpResponse.setContentType("text/html");
                try (PrintWriter w = httpResponse.getWriter()) {
                    w.print("<html><body>This site is not authorized for interviews on this channel. Consult <a href=\"http://docs.example/Default.htm\">the documentation</a> for more details.</body></html>");
                }
            }
        }
        else {
            filterChain.doFilter(httpRequest, httpResponse);
        }
    }


    private void setCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("origin");
        for (String server : getCorsWhiteList()) {
            if (server.equals(origin)) {
                response.setHeader("Access-Control-Allow-Origin", server);
                response.setHeader("Access-Control-Allow-Credentials", "true");
                break;
            }
        }
    }

    private static final boolean isStartSessionURI(String uri) {
        return isURIPart(uri, "startsession", 3);
    }

    private static final boolean isResumeSessionURI(String uri) {
        return isURIPart(uri, "resumesession", 3) || isURIPart(uri, "JSONStartOrResumeSession", 3);
    }

    private static final boolean isJSONSessionURI(String uri) {
        return isURIPart(uri, "JSONStartOrResumeSession", 3);
    }

    private static final boolean isURIPart(String uri, String part, int maximumDepth) {

        boolean result = false;
        if (uri != null && uri.length() > 0 && !uri.equals("/")) {
            String[] parts = uri.split("/");
            int startIndex = (parts[0].length() > 0 ? 0 : 1);
            int stopIndex = startIndex + maximumDepth;
            for (int index = startIndex; index < parts.length && index < stopIndex; index++) {
                if (parts[index].equals(part)) {
                    result = true;
                    break;
                }
            }
        }

        return result;

    }

}
