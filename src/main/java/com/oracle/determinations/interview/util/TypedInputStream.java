package com.oracle.determinations.interview.util;

import java.io.InputStream;

/**
 * Typed input stream
 * Pairs an input stream with its MIME type.
 */
public final class TypedInputStream {
	private String mimeType;
	private InputStream data;
	/**
	 * Both values are stored as given; the stream is returned by getContent and is never read or
	 * closed here.
	 */
	public TypedInputStream(String mimeType, InputStream data) {
		this.mimeType = mimeType;
		this.data = data;
	}
	public String getMimeType() {
		return mimeType;
	}
	public InputStream getContent() {
		return data;
	}
}
