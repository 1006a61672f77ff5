package com.oracle.determinations.interview.engine.data.error;

/**
 * An error about a value given for an attribute; it carries that value.
 */
public interface AttributeValueError extends AttributeError {

	/**
	 * @return the value that was given
	 */
	public Object getValue();
}
