package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.server.plugins.DSPlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

/**
 * Instrumentation plugin interface for use with the server.
 */
public interface DSInstrumentationPlugin extends DSPlugin, InstrumentationPlugin {

}
