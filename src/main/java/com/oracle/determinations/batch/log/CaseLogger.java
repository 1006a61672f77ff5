package com.oracle.determinations.batch.log;

import com.oracle.determinations.batch.Case;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class CaseLogger {
	
	private static final String CASE_ID = "CaseID";

	private Logger logger;

	/**
	 * Create a new {@code CaseLogger} wrapper around the given Log4J2 {@code Logger}. This wrapper should be used when logging
	 * case-specific information.
	 * 
	 * @param logger The Log4J2 {@code Logger} to use for logging case-specific information
	 */
	public CaseLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Logs a warning with the case ID placed in the thread context.
	 * 
	 * @param c the case to log for
	 * @param message the message
	 */
	public void warn(Case c, Object message) {
		prepareCaseId(c);
		logger.warn(message);
		// Removed straight after logging so that later messages on this thread do not carry this
		// case's ID.
		removeCaseId();
	}

	/**
	 * Logs an error with the case ID placed in the thread context.
	 * 
	 * @param c the case to log for
	 * @param message the message
	 */
	public void error(Case c, Object message) {
		prepareCaseId(c);
		logger.error(message);
		removeCaseId();
	}

	private void prepareCaseId(Case c) {
		String caseId = c.getGlobalId();
		// The context is per thread, so only messages logged on this thread carry the case ID
		// under the "CaseID" key.
		ThreadContext.put(CASE_ID, caseId);
	}

	private void removeCaseId() {
		ThreadContext.remove(CASE_ID);
	}

}
