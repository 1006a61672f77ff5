package com.oracle.determinations.util.plugins.instrumentation;

import com.oracle.determinations.util.plugins.Plugin;

/**
 * A plug-in that receives every instrumentation event of the container it is registered with.
 */
public interface InstrumentationPlugin extends Plugin
{
	/**
	 * @param sender the object that raised the event
	 * @param event the event
	 */
	public void log(Object sender, InstrumentationEvent event);
}
