package com.oracle.determinations.server.exceptions;

/**
 * An exception thrown when an error has occurred while parsing
 * a SOAP request.
 * 
 */
public class DeterminationsServerParseException extends SoapClientException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new DeterminationsServerParseException with a reason.
	 * @param reason A description of why the segment cannot be parsed.
	 * @param throwable The exception that may cause this one.
	 */
	public DeterminationsServerParseException(String reason, Throwable throwable) {
		// Every message gets this prefix, e.g. "bad header" becomes "Can not parse request.
		// Reason: bad header".
		super("Can not parse request. Reason: " + reason, throwable);
	}
	
	/**
	 * Create a new DeterminationsServerParseException with a reason.
	 * @param reason A description of why the segment cannot be parsed.
	 */
	public DeterminationsServerParseException(String reason) {
		// Delegates with no cause, so getCause() returns null.
		this(reason, (Throwable) null);
	}
}
