package com.oracle.determinations.server.exceptions;

/**
 * An exception thrown when an operation cannot currently be supported by
 * the Oracle Determinations Server (e.g. some group operations).
 * 
 */
public class OperationNotSupportedException extends SoapClientException {
	/**
	 * Creates an OperationNotSupportException with a description of the 
	 * unsupported action.
	 * 
	 * @param operation The action that is not supported.
	 */
	public OperationNotSupportedException(String operation) {
		super("The operation '" + operation + "' is not supported.");
	}
	
	/**
	 * Creates an OperationNotSupportException with a description of the 
	 * unsupported action, and an suggested alternative action.
	 * 
	 * @param operation The action that is not supported.
	 * @param alternative The alternative to the operation.
	 */
	public OperationNotSupportedException(String operation, String alternative) {
		// Example: operation "merge" and alternative "split" give "The operation 'merge' is not
		// supported. Try using split instead."
		super("The operation '" + operation + "' is not supported. Try using " + 
				alternative + " instead.");
	}
}
