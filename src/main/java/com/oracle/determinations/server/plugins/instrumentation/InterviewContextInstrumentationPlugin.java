/*
 * Plugin contract that yields an instance bound to interview context registration arguments.
 */
package com.oracle.determinations.server.plugins.instrumentation;

public interface InterviewContextInstrumentationPlugin extends DSInstrumentationPlugin {

  public InterviewContextInstrumentationPlugin getInstance( InterviewContextInstrumentationRegisterArgs registerArgs );
  
}
