package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Base type for entries in TransactionResult's error list; any entry there makes isSuccess false.
 */
public interface Error {

	public String getMessage();

	/**
	 * @return true if this error belongs to the given control (so it is shown beside it)
	 */
	public boolean isRelated(InterviewControl ctrl);

	/**
	 * @return a code for the error a host can act on, or null (the default)
	 */
	public default String getErrorCode() {
		return null;
	}
}
