/*
 * Unchecked exception for failed data service operations, carrying a message and optionally the
 * underlying cause.
 */
package com.oracle.determinations.hub.exception;

/**
 * Thrown when data service operations fail.
 * 
 */
public class DataServiceAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataServiceAccessException(String msg) {
		super(msg);
	}
	

	public DataServiceAccessException(String msg, Throwable e) {
		super(msg, e);
	}
	
	
		
}
