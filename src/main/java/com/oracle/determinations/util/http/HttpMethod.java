package com.oracle.determinations.util.http;

/**
 * Common HTTP methods. It does not support the more obscure ones like trace
 * or connect.
 */
public enum HttpMethod {
	GET, POST, PUT, PATCH, DELETE, OPTIONS, HEAD;
	
	/**
	 * Matches the constant name exactly and case-sensitively, so "get" is rejected. A null name
	 * throws NullPointerException.
	 */
	public static HttpMethod fromString(final String name) {
		for (final HttpMethod m : HttpMethod.values()) {
			if (name.equals(m.toString())) return m;
		}
		throw new IllegalArgumentException("Name " + name + " is not a supported HTTP method");
	}

	/**
	 * This also decides whether the java.net client sends a Content-Type header.
	 */
	public boolean allowsRequestBody() {
		return (this == POST || this == PUT || this == PATCH);
	}
	
	public boolean allowsResponseBody() {
		return (this != HttpMethod.HEAD);
	}
}
