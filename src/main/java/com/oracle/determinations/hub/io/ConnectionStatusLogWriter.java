/*
 * Receives connection log events as a reason code and phrase; each implementation chooses which
 * events to record.
 */
package com.oracle.determinations.hub.io;

public interface ConnectionStatusLogWriter {

	public void logFailure(String reasonPhraseCodeForPerSubjectLogging, String reasonPhraseForPerSubjectLogging);
	public void logRequest(String reasonPhraseCodeForPerSubjectLogging, String reasonPhraseForPerSubjectLogging);

}
