/*
 * Wraps an incoming request so that servlet code sees paths and parameters as if no proxy sat in
 * front of it. A path prefix taken from the x-path-prepend header is removed from the context
 * path, the URI and the URL. The tenant header value is inserted as the first path segment before
 * that removal. When the proxy timestamp parameter is present, it is removed from both the
 * parameter map and the raw query string. All of this is computed once in the constructor and
 * served from final fields.
 */
package com.oracle.determinations.web.util;

import com.oracle.determinations.util.feature.FeatureFlags;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OPACloudRequestWrapper extends HttpServletRequestWrapper  {
	private static final Logger log = LogManager.getLogger(OPACloudRequestWrapper.class);
	public static final String OWD_PROXY_PARAM = "___OWD_PROXY_TIMESTAMP";
    public static final String REQUEST_HEADER_PATH_PREPEND = "x-path-prepend";
    public static final String HTTP_TENANT_HEADER = "X-OPA-Tenant";

	private final String tenantInsertPrepend;
	private final String pathPrepend;
	private final String queryString;
	private final Map<String, String[]> params;
	private final String owdProxyParam;
		
	public OPACloudRequestWrapper(HttpServletRequest request) {
		super(request);
		
		try {
			// Set before any parameter is read below, since the encoding must be in place before
			// the container parses parameters.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			//ignore
		}
		
		String headerPathPrepend = request.getHeader(REQUEST_HEADER_PATH_PREPEND);
		log.trace("Request header x-path-prepend = " + headerPathPrepend);
		
		// Blank headers count as absent, and a value without a leading slash gets one, so "app"
		// becomes "/app".
		if (headerPathPrepend != null && headerPathPrepend.trim().length() > 0) {
			headerPathPrepend = headerPathPrepend.trim();
			if (!headerPathPrepend.startsWith("/")) {
				headerPathPrepend = "/" + headerPathPrepend;
			}
			pathPrepend = headerPathPrepend;	
		}
		else {
			log.trace("Request header x-path-prepend not found");
			pathPrepend = null;
		}

        tenantInsertPrepend = request.getHeader(HTTP_TENANT_HEADER);

		// parse out param if it's there
		owdProxyParam = super.getParameter(OWD_PROXY_PARAM);
		if (owdProxyParam != null) {
			// Filtered copy built only when the marker parameter is present; otherwise params
			// stays null and every parameter method delegates to the request.
			params = new HashMap<String, String[]>();
			
			// ensure that the dummy query parameter doesn't get passed into Hub
			Map<String, String[]> allParams = super.getParameterMap();
			for (String key : allParams.keySet()) {
				if (!key.equals(OWD_PROXY_PARAM)) {
					params.put(key, allParams.get(key));
				}
			}
			
			String query = super.getQueryString();
			int idx = query != null ? query.indexOf(OWD_PROXY_PARAM+"=") : -1;
			// Example: for "a=1&___OWD_PROXY_TIMESTAMP=5&b=2", idx steps back onto the preceding
			// "&" at 3, the head is "a=1", the next "&" is found after the value, and the result
			// is "a=1&b=2". With the parameter first, no step back happens and only "b=2" is kept.
			// With it last, nothing after it is kept.
			if (idx > -1) {
				// ignore & before or after param if it's there
				if (idx > 0) {
					idx--;
				}
				
				String newString = query.substring(0,idx);
				if (idx+1 < query.length()) {
					idx = query.indexOf('&', idx+1);
					
					if (idx > -1 && idx+1 < query.length()) {
						// keep a separator between the parts before and after the param
						if (newString.length() > 0) {
							newString += "&";
						}
						newString += query.substring(idx+1);
					}
				}
				queryString = newString;
			}
			else {
				queryString = query;
			}
		}
		else {
			params = null;
			queryString = super.getQueryString();
		}
		
	}
	
	public	String	getOwdProxyParam() {
		return	owdProxyParam;
	}
	
	public	String	getPathPrepend() {
		return	pathPrepend;
	}
	
	
	@Override
	public String getContextPath() {
		return removePathPrependFromStart(super.getContextPath());
	}

    @Override
    public String getRequestURI() {
		return removePathPrependFromStart(super.getRequestURI());
	}

    @Override
    public StringBuffer getRequestURL() {
		return new StringBuffer(removePathPrependAfterServer(super.getRequestURL().toString()));
	}
 
    @Override
    public String getQueryString() {
    	return queryString;
    }
    
  	@Override
	public String getParameter(String name) {
		// Delegates when no marker was found; otherwise it reads the filtered copy and returns the
		// first value or null.
		if (params == null) {
			return super.getParameter(name);
		}
		
		String[] vals = params.get(name);
		if (vals != null && vals.length > 0) {
			return vals[0];
		}
		else {
			return null;
		}
	}
	
	@Override
	public Map<String, String[]> getParameterMap() {
		return (params != null) ? params : super.getParameterMap();
	}
	
	@Override
	public Enumeration<String> getParameterNames() {
		return (params != null) ? new Vector<String>(params.keySet()).elements() : super.getParameterNames(); 
	}
	
	@Override
	public String[] getParameterValues(String name) {
		return (params != null) ? params.get(name) :  super.getParameterValues(name);
	}

	@Override
	public boolean isSecure() {
		// Allow ingress to mark it that it's really a secure connection
		if (FeatureFlags.KUBERNETES && "true".equals(System.getProperty("ingress.ssl"))) {
			return true;
		}
		
		return super.isSecure(); 
	}
	
	/**
	 * The tenant segment is added first and the prefix stripped afterwards. With tenant "t1",
	 * "/web" becomes "/t1/web". With prefix "/hub" and no tenant, "/hub/web/x" becomes "/web/x".
	 * The prefix is only removed when the path starts with it.
	 */
	private String removePathPrependFromStart(String path) {
		if (tenantInsertPrepend != null) {
	        path = "/" + tenantInsertPrepend + path;
        }
        if (pathPrepend != null && path.startsWith(pathPrepend)) {
	        path = path.substring(pathPrepend.length());
        }
		log.trace("Returning path = " + path);
		return path;
	}
	
	private String removePathPrependAfterServer(String path) {
		if (pathPrepend != null || tenantInsertPrepend != null) {
			
			//find the index of the 3rd '/' 
			int idx = 0; 
			for (int i = 0; (idx >= 0 && i < 3); i++) {
				idx = path.indexOf("/", idx+1);
			}
			
			if (idx > 0 && tenantInsertPrepend != null) {
				path = path.substring(0, idx) + "/" + tenantInsertPrepend + path.substring(idx);
			}

			if (idx > 0 && pathPrepend != null && path.substring(idx).startsWith(pathPrepend)) {
				path = path.substring(0, idx) + path.substring(idx + pathPrepend.length());
			}
		}
		log.trace("Returning path = "+ path);
		return path;
	}
}
