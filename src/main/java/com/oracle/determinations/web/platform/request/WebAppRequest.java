/*
 * Read-only access to request parameters, singly or as a map.
 */
package com.oracle.determinations.web.platform.request;

import java.util.Map;

public interface WebAppRequest {
	
	public String getParameter(String paramName);
	public Map getParameterMap();

}
