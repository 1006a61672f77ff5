package com.oracle.determinations.util.plugins.instrumentation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each instrumentation event to every registered plug-in, in the order they were registered.
 * An exception thrown by a plug-in reaches the caller that logged the event (a plug-in may stop the
 * work in hand this way, as the batch throttle does).
 */
public class InstrumentationDispatcher implements InstrumentationPlugin
{
	private final List<InstrumentationPlugin> plugins = new CopyOnWriteArrayList<InstrumentationPlugin>();

	public void registerInstrumentationPlugin(InstrumentationPlugin plugin)
	{
		if (plugin != null && plugin != this)
		{
			plugins.add(plugin);
		}
	}

	public void log(Object sender, InstrumentationEvent event)
	{
		for (InstrumentationPlugin plugin : plugins)
		{
			plugin.log(sender, event);
		}
	}
}
