/*
 * Wraps an exception from loading data, prefixing its message with Failed to load data and keeping
 * it as the cause.
 */
package com.oracle.determinations.interview.engine.data.error;

public class DataLoadError extends DataAdaptorError {
	private final Exception cause;
	
	public DataLoadError(Exception ex){
		super("Failed to load data: "+ex.getMessage());
		cause = ex;
	}
	
	public DataLoadError(Exception ex,String messageCode){
		super("Failed to load data: "+ex.getMessage(),messageCode);
		cause = ex;
	}


	public Exception getCause() {
		return cause;
	}

}
