package com.oracle.determinations.hub.restclient.data.connections12_2_13;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

/**
 * A GET connection request to
 * <code>/<i>hub</i>/12.2.13/connections/<i>connectionName</i></code>
 */
public final class RESTClientGetConnection implements RESTClientRequest {

	/**
	 * {0} is filled from connectionName when createRESTUrl builds the URL under location.
	 */
	private static final String REST_PATH = "/12.2.13/connections/{0}";

	private String location;
	private String connectionName;

	public void setLocation(String location) {
		this.location = location;
	}

	public void setConnectionName(String connectionName) {
		// Null is rejected here, so the failure surfaces at the setter rather than when the
		// request is built.
		this.connectionName = Objects.requireNonNull(connectionName);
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
					REST_PATH,
					connectionName
				)
			);
		}
		catch (IOException e) {
			throw new RESTClientException(e);
		}
	}
}
