package com.oracle.determinations.interview.engine.data.error;

/**
 * A <tt>Warning</tt> indicates a condition that should be attended to, or further 
 * data is needed.<br/>
 */
public interface Warning {
	
	/**
	 * @return message
	 */
	public String getMessage();
}
