package com.oracle.determinations.hub.encoding;

/**
 * Checked: an encoded value was not written with this encoder's key (its authentication tag does
 * not match), so the key in use is the wrong one.
 */
public class HubIncorrectKeyEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public HubIncorrectKeyEncodingException(String message) {
		super(message);
	}

	public HubIncorrectKeyEncodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
