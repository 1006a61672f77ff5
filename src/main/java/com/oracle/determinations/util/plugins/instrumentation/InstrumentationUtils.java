package com.oracle.determinations.util.plugins.instrumentation;

/**
 * Logs instrumentation events through the dispatcher of a container.
 */
public final class InstrumentationUtils
{
	private InstrumentationUtils()
	{
	}

	/**
	 * Logs the event with the container as its sender.
	 */
	public static void log(InstrumentationDispatchContainer container, InstrumentationEvent event)
	{
		log(container, container, event);
	}

	/**
	 * Logs the event through the container's dispatcher. A null container, or one without a
	 * dispatcher, logs nothing.
	 */
	public static void log(InstrumentationDispatchContainer container, Object sender, InstrumentationEvent event)
	{
		if (container != null)
		{
			InstrumentationDispatcher dispatcher = container.getInstrumentationDispatcher();

			if (dispatcher != null)
			{
				dispatcher.log(sender, event);
			}
		}
	}
}
