/*
 * Marker interface: a servlet instrumentation plugin type adding no methods.
 */
package com.oracle.determinations.server.plugins.instrumentation;

public interface DSEmbedJSInstrumentationPlugin extends DSServletInstrumentationPlugin {
  
}
