package com.oracle.determinations.interview.engine.data.error;

/**
 * Base type for entries in TransactionResult's error list; any entry there makes isSuccess false.
 */
public interface Error {
	public String getMessage();
}
