package com.oracle.determinations.server.exceptions;

/**
 * Base class of all the Oracle Determinations Server exceptions
 * to be returned to the SOAP client as faults. These are generated
 * in response to conditions that occur because of issues on the
 * server (for instance, missing files or template errors).
 * 
 */
public class SoapServerException extends DeterminationsServerException {
	/**
	 * Constructors pass arguments through unchanged. Subclasses of this type are faults raised by
	 * server-side conditions, not by the client request.
	 */
	public SoapServerException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	public SoapServerException(String message){
		super(message);
	}
	
	public SoapServerException(Throwable throwable) {
		super(throwable);
	}
}
