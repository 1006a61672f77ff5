/*
 * Logs connection failures as errors to the "DataAdapterErrorLogger" logger but drops a failure
 * whose reason phrase matches the one just logged, and ignores requests entirely.
 */
package com.oracle.determinations.hub.io;

import com.oracle.determinations.hub.runtime.LoggingUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackgroundConnectionStatusLogWriter implements ConnectionStatusLogWriter {

	//Log per connection failure if using background thread only
	private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

	/**
	 * Reason phrase of the last failure written; null until the first failure, so that one is
	 * always logged.
	 */
	private String lastFailureMessage;
	
	public BackgroundConnectionStatusLogWriter() {
		lastFailureMessage = null;
	}
	
	@Override
	public void logRequest(String reasonPhraseCodeForPerSubjectLogging,
			String reasonPhraseForPerSubjectLogging) {
		//ignore, log request failures only
	}

	@Override
	public synchronized void logFailure(String reasonPhraseCodeForPerSubjectLogging,
			String reasonPhraseForPerSubjectLogging) {
		
		// Only the phrase is compared, not the code: failures A, A, B, A log A, B, A. A null
		// phrase always logs. synchronized keeps this check and update atomic across threads.
		if (lastFailureMessage == null || lastFailureMessage.equals(reasonPhraseForPerSubjectLogging) == false) {
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage(reasonPhraseCodeForPerSubjectLogging, reasonPhraseForPerSubjectLogging));
			lastFailureMessage = reasonPhraseForPerSubjectLogging;
		}
		
	}

}
