/*
 * Wraps a save failure, using a given message or the exception's message unchanged, and keeps the
 * exception.
 */
package com.oracle.determinations.interview.engine.data.error;

public class DataSaveError extends DataAdaptorError {
	private final Exception ex;
	
	public DataSaveError(String message){
		super(message);
		// No exception here, so getCause returns null.
		this.ex = null;
	}

	public DataSaveError(Exception ex){
		super(ex.getMessage());
		this.ex = ex;
	}
	
	public DataSaveError(Exception ex,String messageCode){
		super(ex.getMessage(),messageCode);
		this.ex = ex;
	}


	
	public Exception getCause(){
		return ex;
	}
}
