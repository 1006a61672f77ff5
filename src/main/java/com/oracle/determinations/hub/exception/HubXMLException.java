package com.oracle.determinations.hub.exception;

/**
 * A SOAP request could not be read or holds values the action refuses.
 */
public class HubXMLException extends HubRuntimeException {

	private static final long serialVersionUID = 1L;

	public HubXMLException() {
		super();
	}

	public HubXMLException(String message) {
		super(message);
	}

	public HubXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
