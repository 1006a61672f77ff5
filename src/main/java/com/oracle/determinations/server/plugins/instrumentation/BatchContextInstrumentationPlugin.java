/*
 * Plugin contract that yields an instance bound to batch context registration arguments.
 */
package com.oracle.determinations.server.plugins.instrumentation;

public interface BatchContextInstrumentationPlugin extends DSInstrumentationPlugin {
  
  public BatchContextInstrumentationPlugin getInstance( BatchContextInstrumentationRegisterArgs registerArgs );
  
}
