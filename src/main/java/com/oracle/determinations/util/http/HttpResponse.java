package com.oracle.determinations.util.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Closing releases the underlying connection; for java.net it disconnects.
 */
public interface HttpResponse extends Closeable {
	public HttpMethod getRequestMethod();

	public int getResponseCode() throws IOException;
	
	public InputStream getInputStream() throws IOException;

	public String getResponseMessage() throws IOException;

	public String getHeader(String key) throws IOException;

	/**
	 * Every value of the header, in the order received; empty when it is absent.
	 */
	public default Iterable<String> getHeaders(String key) throws IOException {
		final String value = getHeader(key);
		return value == null ? Collections.<String>emptyList() : Collections.singletonList(value);
	}

	/**
	 * The body with its Content-Encoding (gzip, x-gzip or deflate) undone; any other or no
	 * encoding gives the body as it is. Null when there is no body.
	 */
	public default InputStream getDecompressedInputStream() throws IOException {
		final InputStream in = getInputStream();
		final String encoding = getHeader("Content-Encoding");
		if (in == null || encoding == null) {
			return in;
		}
		switch (encoding.trim().toLowerCase(Locale.ROOT)) {
		case "gzip":
		case "x-gzip":
			return new GZIPInputStream(in);
		case "deflate":
			return new InflaterInputStream(in);
		default:
			return in;
		}
	}
}
