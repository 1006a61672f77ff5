package com.oracle.determinations.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The response of a request run through the Apache client. The request is sent when this is
 * created; closing it releases the response and the client.
 */
final class ApacheHttpResponse implements HttpResponse {
	private final CloseableHttpClient client;
	private final CloseableHttpResponse response;
	private final HttpMethod requestMethod;

	ApacheHttpResponse(CloseableHttpClient client, HttpRequestBase request, HttpMethod requestMethod) throws IOException {
		this.client = client;
		this.requestMethod = requestMethod;
		try {
			this.response = client.execute(request);
		} catch (IOException | RuntimeException ex) {
			client.close();
			throw ex;
		}
	}

	public HttpMethod getRequestMethod() { return requestMethod; }

	public int getResponseCode() { return response.getStatusLine().getStatusCode(); }

	/**
	 * The body, for error codes as for success; null when the response has none.
	 */
	public InputStream getInputStream() throws IOException {
		final HttpEntity entity = response.getEntity();
		return entity == null ? null : entity.getContent();
	}

	public String getResponseMessage() { return response.getStatusLine().getReasonPhrase(); }

	public String getHeader(String key) {
		final Header h = response.getFirstHeader(key);
		return h == null ? null : h.getValue();
	}

	public Iterable<String> getHeaders(String key) {
		final List<String> values = new ArrayList<String>();
		for (Header h : response.getHeaders(key)) {
			values.add(h.getValue());
		}
		return values;
	}

	public void close() throws IOException {
		try {
			response.close();
		} finally {
			client.close();
		}
	}
}
