package com.oracle.determinations.hub.restclient.data.connections;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * {@code POST /12.2.12/connections/{0}/status} REST data class
 * 
 */
public final class RESTClientTestConnection implements RESTClientRequest {
	/**
	 * {0} is replaced by the connection name when createRequest builds the URL.
	 */
	private static final String REST_PATH = "/12.2.12/connections/{0}/status";
	private String location;
	private String name;

	/**
	 * Test Connection data
	 *
	 */
	public RESTClientTestConnection() {
		// Do nothing
	}

	/**
	 * Specifies the data service location
	 * 
	 * @param location
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Name of the connection to be tested
	 * 
	 * @param name
	 */
	public void setConnectionName(String name) {
		this.name = Objects.requireNonNull(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createRequest(HttpClientRequestBuilder builder) {
		// Validate
		if (name == null) {
			// name is still null when setConnectionName was never called, since the setter itself
			// rejects null.
			throw new RESTClientValidationException("Connection name is required", "name");
		}

		try {
			ByteBufferOutputStream bbos = new ByteBufferOutputStream();

			try (final JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
				buildTestConnectionJSON(writer);
			}
			ByteBuffer jsonData = bbos.toByteBuffer();

			// The connection to test is identified by the URL alone; the body carries no fields.
			builder.withMethod(HttpMethod.POST);
			builder.withContentType(HttpContentType.JSON);
			builder.withHeader("Accept-Encoding", "gzip");
			builder.withInput(new ByteBufferInputStream(jsonData));
			builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, this.name));
		} catch(Exception e) {
			throw new RESTClientException(e);
		}
	}

	/**
	 * Builds the JSON object for this connection.
	 * 
	 * @param writer a JSON writer used to build the object.
	 * @throws JSONException if an error occurs writing the JSON object.
	 */
	private void buildTestConnectionJSON(JSONWriter writer) throws JSONException {
		// Writes an empty object, {}, as the request body.
		writer.object().endObject();
	}
}
