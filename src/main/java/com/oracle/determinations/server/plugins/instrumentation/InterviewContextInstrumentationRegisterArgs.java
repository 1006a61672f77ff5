/*
 * Immutable bundle of the servlet context, interview context and service version handed to an
 * interview context instrumentation plugin's getInstance.
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.interview.InterviewContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class InterviewContextInstrumentationRegisterArgs implements RegisterArgs {

  private final DSServletContext servletContext;
  private final InterviewContext interviewContext;
  private final String serviceVersion;
  
  /**
   * Stores the three references as given, with no null checks, so the getters return exactly what
   * the caller passed.
   */
  public InterviewContextInstrumentationRegisterArgs(DSServletContext servletContext, InterviewContext interviewContext, String serviceVersion) {
    super();
    this.servletContext = servletContext;
    this.interviewContext = interviewContext;
    this.serviceVersion = serviceVersion;
  }
  
  public DSServletContext getServletContext() {
    return servletContext;
  }

  public InterviewContext getInterviewContext() {
    return interviewContext;
  }

  public String getServiceVersion() {
    return serviceVersion;
  }
  
}
