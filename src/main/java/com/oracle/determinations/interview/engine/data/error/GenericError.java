package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * This error is used whenever an error is thrown that does not have
 * a corresponding <code>Error</code> subclass.
 */
public class GenericError implements Error,CodedMessage {
	private final String msg;
	private final String messageCode;
	
	public GenericError(String message) {
		this.msg = message;
		this.messageCode = null;
	}

	public GenericError(String message,String messageCode) {
		this.msg = message;
		this.messageCode = messageCode;
	}
	
	public String getMessage() {
		return this.msg;
	}

	/**
	 * A generic error belongs to no control.
	 */
	public boolean isRelated(InterviewControl ctrl) {
		return false;
	}

	public String getMessageCode(){
		return this.messageCode;
	}
	
	@Override
	public int hashCode(){
		// Combines the message hash with the concrete class hash, matching equals, which also
		// requires the same class.
		int hash = (this.msg == null ? 0 : this.msg.hashCode());
		return hash + getClass().hashCode();
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj==null)
			return false;
		// Equal only to an object of exactly the same class with the same message, so a subclass
		// never matches.
		if(obj instanceof Error){
			Error err = (Error)obj;
			if(!getClass().equals(obj.getClass()))
				return false;
			if(msg==null)
				return err.getMessage()==null;
			return msg.equals(err.getMessage());
		}
		return super.equals(obj);
	}
}
