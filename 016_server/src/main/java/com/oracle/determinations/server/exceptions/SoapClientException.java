package com.oracle.determinations.server.exceptions;

/**
 * Base class of all the Oracle Determinations Server exceptions
 * to be returned to SOAP clients as faults. These are generated
 * in response to conditions that occur because of problems with
 * the client request (for instance, incorrect SOAP packets or passing
 * illegal inputs).
 * 
 */
public class SoapClientException extends DeterminationsServerException {
	/**
	 * Constructors pass arguments through unchanged. Subclasses of this type are treated as faults
	 * caused by the client request, and getCode reports the concrete type.
	 */
	public SoapClientException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	public SoapClientException(String message) {
		super(message);
	}
	
	public SoapClientException(Throwable throwable) {
		super(throwable);
	}
}
