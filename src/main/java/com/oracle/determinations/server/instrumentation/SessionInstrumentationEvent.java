/*
 * Marker type grouping the interview-session events.
 */
package com.oracle.determinations.server.instrumentation;

public interface SessionInstrumentationEvent extends DSInstrumentationEvent
{

}
