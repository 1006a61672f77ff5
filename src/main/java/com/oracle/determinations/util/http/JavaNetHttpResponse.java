/*
 * Exposes an open HttpURLConnection as an HttpResponse, reading the status, headers and body from
 * it on demand; close disconnects it.
 */
package com.oracle.determinations.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class JavaNetHttpResponse implements HttpResponse {
	private final HttpURLConnection connection;
	private final HttpMethod requestMethod;
	
	public JavaNetHttpResponse(HttpURLConnection connection, HttpMethod requestMethod) {
		this.connection = connection;
		this.requestMethod = requestMethod;
	}
	
	public HttpMethod getRequestMethod() { return requestMethod; }
	
	public int getResponseCode() throws IOException { return connection.getResponseCode(); }

	/**
	 * HttpURLConnection throws on reading the input stream when the code is 400 or more, so the
	 * error stream is returned instead. That stream may be null when the server sent no body.
	 */
	public InputStream getInputStream() throws IOException {
		if (connection.getResponseCode() >= 400) {
			return connection.getErrorStream();
		}
		return connection.getInputStream();
	}

	public String getResponseMessage() throws IOException { return connection.getResponseMessage(); }
	
	public String getHeader(String key) throws IOException { return connection.getHeaderField(key); }

	/**
	 * Header names match in any letter case, as in getHeader.
	 */
	public Iterable<String> getHeaders(String key) throws IOException {
		// Unlike the default method, which yields at most one value, this gathers every matching
		// value and skips the status line's entry, whose key is null.
		final List<String> values = new ArrayList<String>();
		for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
				values.addAll(e.getValue());
			}
		}
		return values;
	}
	
	public void close() {
		connection.disconnect();
	}
}
