package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.util.WebUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps request objects to remove any OPA Cloud context path information.
 * For example, if context path in Tomcat is root (/), the OPA Hub needs to remove
 * any context path info for the cloud such as /opa-app or /opa-test.
 * OPA will be given these in the header as x-path-prepend.
 */
public class OPACloudRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger log = LogManager.getLogger(OPACloudRequestWrapper.class);

    public static final String OWD_PROXY_PARAM = "___OWD_PROXY_TIMESTAMP";
    private final String pathPrepend;
    private final String queryString;
    private final Map<String, String[]> params;
    private final String owdProxyParam;

    /**
     * Wraps a request.  checks the servlet request and
     * sets its attributes wrt OPA Cloud if they have been passed.
     *
     * @param request to wrap
     */
    public OPACloudRequestWrapper(HttpServletRequest request) {
        super(request);

        WebUtil.setRequestCharacterEncoding(request);

        String headerPathPrepend = request.getHeader("x-path-prepend");
        log.trace("Request header x-path-prepend = " + headerPathPrepend);
        if (headerPathPrepend != null && headerPathPrepend.trim().length() > 0) {
            headerPathPrepend = headerPathPrepend.trim();
            if (!headerPathPrepend.startsWith("/")) {
                headerPathPrepend = "/" + headerPathPrepend;
            }
            this.pathPrepend = headerPathPrepend;
        } else {
            log.trace("Request header x-path-prepend not found");
            this.pathPrepend = null;
        }

        this.owdProxyParam = super.getParameter(OWD_PROXY_PARAM);
        if (this.owdProxyParam != null) {
            this.params = new HashMap<String, String[]>();
            Map<String, String[]> p = super.getParameterMap();
            for (String key : p.keySet()) {
                if (!key.equals(OWD_PROXY_PARAM)) {
                    params.put(key, p.get(key));
                }
            }

            String newString = null;
            String query = super.getQueryString();
            int idx = (query != null ? query.indexOf(OWD_PROXY_PARAM + "=") : -1);
            if (idx > -1) {
                if (idx > 0) {
                    idx--;
                }
                newString = query.substring(0, idx);

                if (idx + 1 < query.length()) {
                    idx = query.indexOf('&', idx + 1);
                    if (idx > -1 && idx + 1 < query.length()) {
                        // keep the '&' separator when parameters precede the removed one
                        newString += query.substring(newString.length() > 0 ? idx : idx + 1);
                    }
                }
            } else {
                newString = query;
            }
            queryString = newString;

        } else {
            this.params = null;
            this.queryString = super.getQueryString();
        }
    }

    public String getOwdProxyParam() {
        return this.owdProxyParam;
    }

    /**
     * The path prepended to the requests.
     *
     * @return the path or null if there is none.
     */
    public String getPathPrepend() {
        return this.pathPrepend;
    }

    /**
     * The context path with the prepended path removed from its start.
     */
    public String getContextPath() {
        return removePathPrependFromStart(super.getContextPath());
    }

    public String getRequestURI() {
        return removePathPrependFromStart(super.getRequestURI());
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer(removePathPrependAfterServer(super.getRequestURL().toString()));
    }

    public String getQueryString() {
        return queryString;
    }

    public String getParameter(String name) {
        if (params == null) {
            return super.getParameter(name);
        }
        else {
            String[] vals = params.get(name);
            if (vals != null && vals.length > 0) {
                return vals[0];
            }
            return null;
        }
    }

    public Map<String, String[]> getParameterMap() {
        return (params != null ? params : super.getParameterMap());
    }

    public Enumeration<String> getParameterNames() {
        return (params != null ? new Vector<String>(params.keySet()).elements() : super.getParameterNames());
    }

    public String[] getParameterValues(String name) {
        return params != null ? params.get(name) : super.getParameterValues(name);
    }

    public String getServletPath() {
        return removePathPrependFromStart(super.getServletPath());
    }


    private String removePathPrependFromStart(String path) {
        if (pathPrepend != null) {
            if (path.startsWith(pathPrepend)) {
                path = path.substring(pathPrepend.length());
            }
        }
        log.trace("Returning path = " + path);
        return path;
    }

    private String removePathPrependAfterServer(String path) {
        if (pathPrepend != null) {
            // find the third '/', which starts the path after the scheme and server
            int idx = 0;
            for (int i = 0; idx >= 0 && i < 3; i++) {
                idx = path.indexOf("/", idx + 1);
            }

            if (idx > 0 && path.substring(idx).startsWith(pathPrepend)) {
                path = path.substring(0, idx) + path.substring(idx + pathPrepend.length());
            }
        }
        log.trace("Returning path = " + path);
        return path;
    }

}
