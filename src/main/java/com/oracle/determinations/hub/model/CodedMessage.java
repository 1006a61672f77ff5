package com.oracle.determinations.hub.model;

/**
 * A message reported to API callers by a fixed code, with named arguments (names and values are
 * parallel arrays).
 */
public interface CodedMessage {

	public String getMessageCode();

	public String[] getArgumentNames();

	public Object[] getMessageArgs();
}
