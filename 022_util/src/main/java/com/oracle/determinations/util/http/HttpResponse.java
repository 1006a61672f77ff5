package com.oracle.determinations.util.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Closing releases the underlying connection; for java.net it disconnects.
 */
public interface HttpResponse extends Closeable {
	public HttpMethod getRequestMethod();

	public int getResponseCode() throws IOException;
	
	public InputStream getInputStream() throws IOException;

	public String getResponseMessage() throws IOException;

	public String getHeader(String key) throws IOException;
}
