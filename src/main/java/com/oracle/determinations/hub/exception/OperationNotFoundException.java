/*
 * Service exception for an operation ID that cannot be found; it stores that ID for callers and
 * uses a fixed message when none is given.
 */
package com.oracle.determinations.hub.exception;

/**
 * This exception has no localizable message.
 * 
 */
public class OperationNotFoundException extends HubServiceException
{
	private static final long serialVersionUID = 8066852210118654790L;

	private static final String DEFAULT_MESSAGE = "Operation not found";

	private final int operationID;

	public OperationNotFoundException(int operationID) {
		super(DEFAULT_MESSAGE);
		this.operationID = operationID;
	}
	
	public OperationNotFoundException(String message, int operationID) {
		super(message);
		this.operationID = operationID;
	}

	public int getOperationID() {
		return operationID;
	}
}
