package com.oracle.determinations.util.http;

import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.io.CharSequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represent an HTTP request being constructed. It uses a builder pattern
 * with functional-style chaining.
 */
public final class HttpClientRequestBuilder {
	/** Common standard HTTP request parameter. */
	public static final String SOAP_ACTION = "SOAPAction";
	
	/**
	 * Chooses the client used by build(). DEFAULT uses the Apache client only when a trust store
	 * or a client key store is set, and the java.net client otherwise.
	 */
	public enum BuildStrategy {
		DEFAULT,
		APACHE,
		JAVA_NET;
		
		HttpResponse build(HttpClientRequestBuilder b) throws IOException {
			switch (this) {
			case DEFAULT:
				return (b.trustStore != null || b.keyStoreBuilder != null ? ApacheClientBuilder.buildResponse(b) : JavaNetClientBuilder.buildResponse(b));
			case APACHE:
				return ApacheClientBuilder.buildResponse(b);
			case JAVA_NET:
				return JavaNetClientBuilder.buildResponse(b);
			default:
				throw new IllegalStateException("Unexpected strategy " + this);
			}
		}
	}
	
	/**
	 * One header entry. Name and value must both be non-null, so withHeader with a null argument
	 * throws NullPointerException.
	 */
	final class HttpHeader {
		final String name;
		final String value;
		
		public HttpHeader(String name, String value) {
			this.name = Objects.requireNonNull(name);
			this.value = Objects.requireNonNull(value);
		}
		
		@Override
		public String toString() {
			return new StringBuilder("HttpHeader { ")
			.append(name)
			.append(": ")
			.append(value)
			.append(" }")
			.toString();
		}
	}
	
	/* package */ HttpMethod method = HttpMethod.GET;
	/* package */ URL location;
	/* package */ String userAgent;
	/* package */ List<HttpHeader> requestParams = new ArrayList<HttpHeader>();
	/* package */ Map<String,String> queryParams = Collections.emptyMap();
	/* package */ KeyStore trustStore;
	/* package */ KeyStore.Builder keyStoreBuilder;
	/* package */ int readTimeout = -1;
	/* package */ int connectTimeout = -1;
	/* package */ String requestContentType;
	/* package */ InputStream inputStream;
	/* package */ String proxyUrl;
	/* package */ BuildStrategy builder = BuildStrategy.DEFAULT;
	
	/**
	 * Set the HTTP method to use. If never called, the default is GET.
	 * 
	 * @param method The HTTP method to use.
	 * 
	 * @return This builder.
	 */
	public HttpClientRequestBuilder withMethod(final HttpMethod method) {
		this.method = Objects.requireNonNull(method);
		return this;
	}
	
	/**
	 * A null store clears any earlier one, which makes DEFAULT fall back to the java.net client.
	 */
	public HttpClientRequestBuilder withTrustStore(final KeyStore store) {
		this.trustStore = store;
		return this;
	}
	
	/**
	 * The key store holding the client certificate and key to present to the server. A null
	 * builder clears an earlier one.
	 */
	public HttpClientRequestBuilder withKeyStore(final KeyStore.Builder builder) {
		this.keyStoreBuilder = builder;
		return this;
	}
	
	public HttpClientRequestBuilder withProxy(final String url) {
		this.proxyUrl = url;
		return this;
	}

	public HttpClientRequestBuilder withLocation(String uri) throws MalformedURLException {
		this.location = new URL(Objects.requireNonNull(uri));
		return this;
	}
	
	public HttpClientRequestBuilder withLocation(URL url) {
		this.location = Objects.requireNonNull(url);
		return this;
	}
	
	public URL getLocation() { return location; }
	
	/**
	 * Set one query parameter to be added to the end of the URL.
	 * 
	 * @param key The key for the query.
	 * @param value The matching value.
	 * 
	 * @return This builder.
	 */
	public HttpClientRequestBuilder withQueryParameter(String key, String value) {
		// queryParams starts as the shared immutable empty map, so the first call swaps in a
		// mutable ArrayMap before putting. A repeated key replaces the earlier value.
		Map<String,String> m = queryParams;
		if (m.isEmpty()) {
			m = new ArrayMap<>();
			this.queryParams = m;
		}
		m.put(key,value);
		return this;
	}
	
	/**
	 * Set the maximum time to wait for a response. If this is negative, the
	 * value comes from the default for the request method.
	 * 
	 * @param timeout The read timeout value in milliseconds.
	 * 
	 * @return This builder.
	 */
	public HttpClientRequestBuilder withReadTimeout(int timeout) {
		this.readTimeout = timeout;
		return this;
	}
	
	/**
	 * Set the maximum time to wait while making a connection. If this is
	 * negative, the value comes from the default for the request method.
	 * 
	 * @param timeout The connection timeout value in milliseconds.
	 * 
	 * @return This builder.
	 */
	public HttpClientRequestBuilder withConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
		return this;
	}

	/**
	 * The java.net client accepts a body only for POST, PUT and PATCH, and only after
	 * withContentType. Otherwise build() throws IllegalStateException.
	 */
	public HttpClientRequestBuilder withInput(InputStream in) {
		this.inputStream = in;
		return this;
	}
	
	public HttpClientRequestBuilder withInputString(CharSequence tx) {
		this.inputStream = (tx == null ? null : new CharSequenceInputStream(tx));
		return this;
	}
	
	/**
	 * Only this method sets requestContentType. Adding "Content-Type" through withHeader alone
	 * does not satisfy the body check. Accept is added only when the type defines one, and POST
	 * defines none.
	 */
	public HttpClientRequestBuilder withContentType(HttpContentType type) {
		final String content = type.getRequestType();
		final String accept = type.getAcceptType();
		withHeader("Content-Type", content);
		if (accept != null) {
			withHeader("Accept", accept);
		}
		this.requestContentType = content;
		return this;
	}
	
	public HttpClientRequestBuilder withUserAgent(String agent) {
		this.userAgent = agent;
		return this;
	}
	
	public HttpClientRequestBuilder withSOAPAction(String action) {
		// SOAPAction should contain a quoted string.
		if (action == null) {
			action = null;
		}
		else if (action.length() == 0 || action.charAt(0) != '"') {
			// Wraps an unquoted action in double quotes, so urn:act becomes "urn:act" and an empty
			// string becomes "". A value that already starts with a quote passes unchanged.
			action = new StringBuilder().append('"').append(action).append('"').toString();
		}
		return withHeader(SOAP_ACTION, action);
	}
	
	/**
	 * Set a specific HTTP request parameter (header field). There can be
	 * multiple headers with the same key, and they will be added in order.
	 * 
	 * @param key The key to associate with the value.
	 * @param value The value being associated with the key.
	 * 
	 * @return This builder.
	 */
	public HttpClientRequestBuilder withHeader(String key, String value) {
		// Headers are kept in call order and never deduplicated here. Calling withContentType
		// twice stores two Content-Type entries.
		requestParams.add(new HttpHeader(key,value));
		return this;
	}
	
	/**
	 * Set the built strategy to use for this request.
	 * 
	 * @param strategy The build strategy to use for this request.
	 * 
	 * @return This builder.
	 */
	public HttpClientRequestBuilder withBuildStrategy(BuildStrategy strategy) {
		this.builder = Objects.requireNonNull(strategy);
		return this;
	}
	
	/**
	 * Build the request with the selected strategy.
	 * 
	 * @return A response associated with this request, to be used later.
	 * 
	 * @throws IOException Any simple I/O problems, including time-outs.
	 */
	public HttpResponse build() throws IOException {
		return builder.build(this);
	}
	
	@Override
	public String toString() {
		return (method == null ? "null" : method.toString() + ' ' + location);
	}
}
