package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.connector.core.RequestParamsUpdater;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Updates or adds a cookie parameter to the RuntimeDataService params before
 * the operation call is made.
 *
 */
public class AdaptorCookieUpdater implements RequestParamsUpdater {

	/**
	 * The cookies searched for the configured cookie parameter.
	 */
	private Cookie[] requestCookies = null;

	/**
	 * When a cookie parameter is configured, params always ends up in step with the cookies. A
	 * missing cookie removes any value left in params from earlier.
	 */
	public void updateRequestParams(RuntimeDataService dataServiceConfig, Map<String, String> params) {
		// Pull the cookie
		if (dataServiceConfig.getCookieParameterName() != null) {
			String val = null;
			// If no cookies were set, val stays null and the parameter is removed.
			if (requestCookies != null) {
				// The first cookie whose name matches exactly, case included, is used.
				for (Cookie c : requestCookies) {
					if (c.getName().equals(dataServiceConfig.getCookieParameterName())) {
						val = c.getValue();
						break;
					}
				}
			}
			if (val != null) {
				params.put(dataServiceConfig.getCookieParameterName(), val);
			} else {
				params.remove(dataServiceConfig.getCookieParameterName());
			}
		} // else -- no cookie to look for, make no changes
	}

	public void setRequestCookies(Cookie[] requestCookies) {
		this.requestCookies = requestCookies;
	}

}
