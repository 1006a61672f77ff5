package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.security.HTTPAuthenticationResponse;
import com.oracle.determinations.server.security.WSSecurity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web service security provider interface definition.
 */
public interface DSSecurityProvider extends DSPlugin 
{
	/**
	 * Returns a new instance of the plug-in ready for use.
	 * @param initArgs The arguments used to initialize the provider.
	 * @return A new instance of the plug-in.
	 */
	public DSSecurityProvider getInstance(DSSecurityProviderInitArgs initArgs);
	
	/**
	 * Validates a HTTP request.
	 * @param httpRequest HTTP request.
	 * @param httpResponse HTTP response.
	 * @return The authentication response.
	 */
	public HTTPAuthenticationResponse authenticateHTTPRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse);
	
	/**
	 * Validates a Web Service Security header.
	 * @param wss WSS object representing the header.
	 * @param serviceRequest ServiceRequest.
	 * @param userName User name.
	 * @return <code>true</code> if the header is valid and <code>false</code> otherwise.
	 */
	public boolean validateWSS(WSSecurity wss, ServiceRequest serviceRequest, String userName);
}
