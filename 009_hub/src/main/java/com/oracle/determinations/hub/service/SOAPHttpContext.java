package com.oracle.determinations.hub.service;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;

/**
 * SOAP context implementation, performing SOAP calls over HTTP
 */
public final class SOAPHttpContext implements SOAPContext {

	/**
	 * private constructor
	 */
	private SOAPHttpContext() {	
	}

	/**
	 * The SOAP XML text is sent as the request body of a POST.
	 */
	@Override
	public HttpResponse retrieve(final String soapRequest, String soapAction, final ServiceHttpParams params) throws IOException {
		HttpClientRequestBuilder sb = buildSOAPConnection(params, soapAction);
		sb.withInputString(soapRequest);
		return sb.build();		
	}
	

	/**
	 * a static factory method to create a new HTTP context
	 * @return the Context
	 */
	public static SOAPHttpContext createHttpContext() {
		// The constructor is private, so this factory is the only way to create an instance.
		SOAPHttpContext ctx = new SOAPHttpContext();
		return ctx;
	}

	/**
	 * Creates the HTTP request builder for a Hub SOAP Service endpoint
	 * using the supplied parameters
	 * 
	 * @param params the service parameters
	 * @param soapAction - optional SOAP action
	 * @return the request builder
	 * @throws IOException if an error occurs
	 */
	private static HttpClientRequestBuilder buildSOAPConnection(final ServiceHttpParams params, final String soapAction) throws IOException {
		HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
		String userAgent = "OpaHubSOAPClient/12.2.14.202 (19A)";
		// The read timeout is configured in seconds but set in milliseconds, so 30 becomes 30000.
		builder
			.withLocation(params.getURL())
			.withMethod(HttpMethod.POST)
			.withTrustStore(params.getTrustStore())
			.withKeyStore(params.getPrivateKeyStore())
			.withUserAgent(userAgent)
			.withContentType(HttpContentType.TEXT_XML)
			.withReadTimeout((params.getReadTimeoutSeconds() * 1000))
			.withSOAPAction(soapAction);
		return builder;
	}
}
