package com.oracle.determinations.hub.encoding;

/**
 * Checked: a value could not be encoded or decoded, or the key material could not be loaded.
 */
public class HubEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public HubEncodingException(String message) {
		super(message);
	}

	public HubEncodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
