/*
 * Unchecked hub exception for an operation whose data service cannot be found; it keeps the
 * operation ID, and the ID-only constructor delegates with a fixed default message.
 */
package com.oracle.determinations.hub.exception;

/**
 * This exception has no localizable message.
 * 
 */
public class OperationDataServiceNotFoundException extends HubRuntimeException {

	private static final long serialVersionUID = 5378881069630468483L;
	
	private static final String DEFAULT_MESSAGE = "Operation data service not found";
	
	private final int operationId;

	public OperationDataServiceNotFoundException(String message, int operationId) {
		super(message);
		this.operationId = operationId;
	}

	public OperationDataServiceNotFoundException(int operationId) {
		this(DEFAULT_MESSAGE, operationId);
	}

	public int getOperationId() {
		return operationId;
	}
	
	
}
