package com.oracle.determinations.interview.engine.data.error;

/**
 * An error or warning that carries a message code, so a host can show its own localised text
 * for it. The code may be null.
 */
public interface CodedMessage {

	public String getMessageCode();
}
