package com.oracle.determinations.hub.exception;

/**
 * Checked: no action is registered for the request's URI (and SOAP action).
 */
public class NoActionFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String uri;
	private final String soapAction;

	public NoActionFoundException(String uri, String soapAction) {
		super("No action found for uri " + uri + (soapAction != null ? " and SOAP action " + soapAction : ""));
		this.uri = uri;
		this.soapAction = soapAction;
	}

	public String getUri() {
		return uri;
	}

	public String getSoapAction() {
		return soapAction;
	}
}
