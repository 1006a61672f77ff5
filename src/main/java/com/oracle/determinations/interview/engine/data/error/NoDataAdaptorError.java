package com.oracle.determinations.interview.engine.data.error;

/**
 * <tt>DataAdaptorError</tt> notifying that no <tt>DataAdaptor</tt>
 * has been specified for the session.
 */
public final class NoDataAdaptorError extends DataAdaptorError{
    	
	/**
	 * Constructs the error.
	 */
	public NoDataAdaptorError() {
		// Fixed message with no attribute, entity or relationship context attached.
		super("No Data adaptor has been specified for this session.");
	}
}
