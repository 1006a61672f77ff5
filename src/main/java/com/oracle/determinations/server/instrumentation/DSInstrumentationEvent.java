/*
 * Marker root for this server's events, joining them to the plugin InstrumentationEvent type.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public interface DSInstrumentationEvent extends InstrumentationEvent
{

}
