/*
 * Immutable bundle of the servlet context, batch context and service version handed to a batch
 * context instrumentation plugin's getInstance.
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class BatchContextInstrumentationRegisterArgs implements RegisterArgs {
  
  private final DSServletContext servletContext;
  private final BatchContext batchContext;
  private final String serviceVersion;
  
  /**
   * Stores the three references as given, with no null checks, so the getters return exactly what
   * the caller passed.
   */
  public BatchContextInstrumentationRegisterArgs( DSServletContext servletContext, BatchContext batchContext, String serviceVersion ) {
    super();
    this.servletContext = servletContext;
    this.batchContext = batchContext;
    this.serviceVersion = serviceVersion;
  }
  
  public DSServletContext getServletContext() {
    return servletContext;
  }

  public BatchContext getBatchContext() {
    return batchContext;
  }

  public String getServiceVersion() {
    return serviceVersion;
  }
  
}
