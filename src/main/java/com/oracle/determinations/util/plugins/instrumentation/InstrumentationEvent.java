package com.oracle.determinations.util.plugins.instrumentation;

/**
 * Marker for events logged to instrumentation plug-ins.
 */
public interface InstrumentationEvent
{
}
