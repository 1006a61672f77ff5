package com.oracle.determinations.util.plugins.instrumentation;

/**
 * An object that owns an {@link InstrumentationDispatcher}.
 */
public interface InstrumentationDispatchContainer
{
	public InstrumentationDispatcher getInstrumentationDispatcher();
}
