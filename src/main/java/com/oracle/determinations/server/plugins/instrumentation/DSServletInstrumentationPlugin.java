package com.oracle.determinations.server.plugins.instrumentation;

/**
 * Application-wide servlet instrumentation plugin interface, for use with the server
 *
 */
public interface DSServletInstrumentationPlugin extends DSInstrumentationPlugin {

  /**
   * Returns instance of {@link DSServletInstrumentationPlugin} that can potentially be used for all servlet requests.
   * @return Instance of {@link DSServletInstrumentationPlugin}.
   */
  public DSServletInstrumentationPlugin getInstance( DSServletInstrumentationRegisterArgs registerArgs );
}
