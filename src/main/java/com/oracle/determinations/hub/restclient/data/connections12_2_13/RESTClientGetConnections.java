package com.oracle.determinations.hub.restclient.data.connections12_2_13;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 * A GET connections request to
 * <code>/<i>hub</i>/12.2.13/connections</code>
 */
public final class RESTClientGetConnections implements RESTClientRequest {

	/**
	 * The path has no placeholder, so createRESTUrl receives no further arguments.
	 */
	private static final String REST_PATH = "/12.2.13/connections";

	private String location;

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public void createRequest(HttpClientRequestBuilder builder) {
		// An IOException from building the URL is rethrown as RESTClientException.
		try {
			builder.withMethod(HttpMethod.GET);
			builder.withContentType(HttpContentType.JSON);
			// Asks the server for a gzip-compressed response body.
			builder.withHeader("Accept-Encoding", "gzip");
			builder.withLocation(
				HttpRESTClient.createRESTUrl(
					location,
					REST_PATH
				)
			);
		}
		catch (IOException e) {
			throw new RESTClientException(e);
		}
	}

}
