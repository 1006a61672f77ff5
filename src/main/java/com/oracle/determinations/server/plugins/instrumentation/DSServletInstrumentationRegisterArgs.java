package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Container for arguments that are provided to the {@link DSServletInstrumentationPlugin#getInstance(DSServletInstrumentationRegisterArgs)} method.
 */
public class DSServletInstrumentationRegisterArgs implements RegisterArgs {

  private final DSServletContext servletContext;
  
  /**
   * The context is stored as given, with no null check. The field is final, so an instance always
   * returns the same context.
   */
  public DSServletInstrumentationRegisterArgs( DSServletContext servletContext ) {
    super();
    this.servletContext = servletContext;
  }
  
  /**
   * Returns the {@link DSServletContext} instance for this application.
   * @return Instance of {@link DSServletContext}.
   */
  public DSServletContext getServletContext() {
    return servletContext;
  }
  
}
