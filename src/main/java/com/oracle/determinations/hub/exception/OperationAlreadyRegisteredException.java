/*
 * Service exception raised when an operation ID is already registered by an active endpoint; it
 * keeps that ID for callers, and the ID-only constructor uses a fixed English message.
 */
package com.oracle.determinations.hub.exception;

/**
 * This exception has no localizable message.
 * 
 */
public class OperationAlreadyRegisteredException extends HubServiceException
{
	private static final long serialVersionUID = -774531021434752606L;

	private static final String DEFAULT_MESSAGE = "The operation has already been registered by an active endpoint";
	
	private final int operationID;
	
	public OperationAlreadyRegisteredException(int operationID) {
		super(DEFAULT_MESSAGE);
		this.operationID = operationID;
	}
	
	/**
	 * Lets callers replace the default text while still recording the operation ID.
	 */
	public OperationAlreadyRegisteredException(String message, int operationID) {
		super(message);
		this.operationID = operationID;
	}
	
	public int getOperationID() {
		return operationID;
	}
}
