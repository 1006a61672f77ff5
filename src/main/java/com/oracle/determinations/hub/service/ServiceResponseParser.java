/*
 * Reads a service's response stream, or its error stream and status code, and reports any error.
 */
package com.oracle.determinations.hub.service;

import java.io.InputStream;

public interface ServiceResponseParser {

	public void parseResponse(InputStream inputStream);

	public void parseError(InputStream errorStream, int responseCode);

	public boolean isError();

	public String getErrorText();
}
