package com.oracle.determinations.server.exceptions;

/**
 * An exception thrown when an error is found during XML validation.
 * 
 */
public class XmlValidationException extends SoapClientException {
	/**
   * Creates a new XmlValidationException with a message and a cause.
   * 
   * @param message The message explaining the error.
	 * @param throwable A throwable that may provide more details on the error.
   */
	public XmlValidationException(String message, Throwable throwable) {
		// The message is passed through without a prefix, unlike
		// DeterminationsServerParseException. This type counts as a client fault.
		super(message, throwable);
	}
	
	/**
   * Creates a new XmlValidationException with a message.
   * 
   * @param message The message explaining the error.
   */
	public XmlValidationException(String message) {
		super(message);
	}
	
	/**
   * Creates a new XmlValidationException with a cause.
   * 
	 * @param throwable A throwable that may provide more details on the error.
   */
	public XmlValidationException(Throwable throwable) {
		super(throwable);
	}
}
