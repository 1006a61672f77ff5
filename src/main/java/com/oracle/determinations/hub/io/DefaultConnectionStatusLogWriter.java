/*
 * Shared writer that logs every request and every failure, unfiltered, at error level to the
 * "DataAdapterErrorLogger" logger, formatted from code and phrase by LoggingUtil.
 */
package com.oracle.determinations.hub.io;

import com.oracle.determinations.hub.runtime.LoggingUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultConnectionStatusLogWriter implements ConnectionStatusLogWriter {

	//Log per connection failure, if calling on a one-one basis
	private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");
	
	/**
	 * Created once when the class loads; with the private constructor, getInstance is the only way
	 * to obtain a writer.
	 */
	private static final DefaultConnectionStatusLogWriter INSTANCE = 
			new DefaultConnectionStatusLogWriter();
	
	
	public static DefaultConnectionStatusLogWriter getInstance() {
		return INSTANCE;
	}
	
	private DefaultConnectionStatusLogWriter() {
	}

	@Override
	public void logRequest(String reasonPhraseCodeForPerSubjectLogging,
			String reasonPhraseForPerSubjectLogging) {
	     // Requests are logged at error level in the same format as failures, so both appear in
	     // the same log.
	     viewableLogs.error(LoggingUtil.getLoggableErrorMessage(reasonPhraseCodeForPerSubjectLogging, reasonPhraseForPerSubjectLogging));
	}

	@Override
	public void logFailure(String reasonPhraseCodeForPerSubjectLogging,
			String reasonPhraseForPerSubjectLogging) {
	     viewableLogs.error(LoggingUtil.getLoggableErrorMessage(reasonPhraseCodeForPerSubjectLogging, reasonPhraseForPerSubjectLogging));
	}

}
